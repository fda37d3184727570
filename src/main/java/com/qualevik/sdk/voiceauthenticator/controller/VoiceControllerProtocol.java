package com.qualevik.sdk.voiceauthenticator.controller;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * The controller of a voice authenticator, as the FIDO paged UI addresses it.
 */
public interface VoiceControllerProtocol extends CaptureController {
}
