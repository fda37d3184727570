package com.qualevik.sdk.faceauthenticator.controller;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * The controller of a face authenticator, as the FIDO paged UI addresses it.
 */
public interface FaceControllerProtocol extends CaptureController {
}
