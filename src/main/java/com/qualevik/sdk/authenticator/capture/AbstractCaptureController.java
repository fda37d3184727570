/*
 * Base for input handlers that keeps the capture fragment passed at construction and hands it to
 * subclasses through getController.
 */
package com.qualevik.sdk.authenticator.capture;

/**
 * Abstract capture controller class
 */
public abstract class AbstractCaptureController implements CaptureInputHandler {

	private CaptureFragment controller;

	public AbstractCaptureController(CaptureFragment controller) {
		this.controller = controller;
	}

	public CaptureFragment getController() {
		return controller;
	}
}
