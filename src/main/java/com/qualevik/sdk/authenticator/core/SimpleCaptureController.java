/*
 * Abstract base that adds nothing to BaseCaptureController's argument handling.
 */
package com.qualevik.sdk.authenticator.core;

public abstract class SimpleCaptureController extends BaseCaptureController {



}
