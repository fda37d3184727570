/*
 * Gives capture controllers their argument handling and completion signal: initialize stores the
 * arguments bundle, and each getter reads from it. A getter returns its default or null when
 * arguments are missing. String and integer extension values come from a nested "extra.extensions"
 * bundle. complete notifies the listener set through setListener and does nothing when none was
 * set.
 */
package com.qualevik.sdk.authenticator.core;

import android.content.Context;
import android.os.Bundle;

public abstract class BaseCaptureController implements CaptureController, InitializableController {

    private ControllerListener listener;
    private Bundle arguments;

    public BaseCaptureController() {
    }

    @Override
    public String getString(String key, String defaultValue) {
        Bundle extensions = getExtensions();
        if(extensions == null) {
            return defaultValue;
        }
        return extensions.getString(key, defaultValue);
    }

    @Override
    public void complete() {
        notifyListener();
    }

    @Override
    public boolean isRegistration() {
        Bundle args = getArguments();
        return args != null ? args.getBoolean("extra.registration", false) : false;
    }

    @Override
    public void initialize(Context context, Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * Parses the enum by exact name, so "VERIFY" maps to VERIFY, while "verify", an unknown value
     * or a missing argument returns null.
     */
    public ControllerSettings.AuthenticationMode getAuthenticationMode() {
        Bundle args = getArguments();
        if (args != null) {
            String modeString = args.getString("extra.authentication.mode");
            if(modeString != null) {
                try {
                    return ControllerSettings.AuthenticationMode.valueOf(modeString);
                }
                catch(IllegalArgumentException e) {
                    //Ignore
                }
            }
        }
        return null;
    }

    protected Bundle getArguments() {
        return arguments;
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public String getAuthenticatorId() {
        Bundle args = getArguments();
        String id = null;
        if(args != null) {
            id = args.getString("extra.id");
        }
        return id;
    }

    public String getInstanceId() {
        Bundle args = getArguments();
        String instanceId = null;
        if (args != null) {
            instanceId = args.getString("extra.handler.id");
        }
        return instanceId;
    }

    public Bundle getExtensions() {
        Bundle args = getArguments();
        Bundle extensions = null;
        if(args != null) {
            extensions = args.getBundle("extra.extensions");
        }
        return extensions;
    }

    /**
     * Extensions hold strings, so "42" yields 42. A missing key or bundle gives the default, and a
     * non-numeric string throws NumberFormatException.
     */
    public int getExtensionInt(String key, int defaultValue) {
        int result = defaultValue;
        Bundle b = getExtensions();
        if(b != null) {
            String s = b.getString(key);
            if(s != null) {
                result = Integer.valueOf(s);
            }
        }
        return result;
    }

    protected void notifyListener() {
        if(listener != null) {
            listener.onComplete(this);
        }
    }
}
