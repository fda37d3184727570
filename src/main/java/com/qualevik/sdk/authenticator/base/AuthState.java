/*
 * Keeps two process-wide switches, overlay detection and screen capture, in one instance created
 * when the class loads and reached through getInstance. Both start false and change only through
 * their setters, so every caller sees the same values.
 */
package com.qualevik.sdk.authenticator.base;

/**
 * Singleton class to keep track of the state.
 */
public class AuthState {

    private static final AuthState instance = new AuthState();
    private boolean overlayDetectionEnabled;
    private boolean screenCaptureEnabled;

    private AuthState() {
    }

    public static AuthState getInstance() {
        return instance;
    }

    public boolean isOverlayDetectionEnabled() {
        return overlayDetectionEnabled;
    }

    public boolean isScreenCaptureEnabled() {
        return screenCaptureEnabled;
    }

    public void setOverlayDetectionEnabled(boolean overlayDetectionEnabled){
        this.overlayDetectionEnabled = overlayDetectionEnabled;
    }

    public void setScreenCaptureEnabled(boolean screenCaptureEnabled){
        this.screenCaptureEnabled = screenCaptureEnabled;
    }

    public void touch(boolean active){

    }


}
