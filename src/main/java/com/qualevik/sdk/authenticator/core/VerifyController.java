/*
 * Extends CaptureController without declaring methods, serving only as a distinct type.
 */
package com.qualevik.sdk.authenticator.core;

public interface VerifyController extends CaptureController {

    
}
