package com.qualevik.sdk.palmauthenticator.controller;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * The controller of a palm authenticator, as the FIDO paged UI addresses it.
 */
public interface PalmControllerProtocol extends CaptureController {
}
