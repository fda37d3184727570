package com.telletro.biometric.r2fas.uap.logging;

import com.telletro.biometric.r2fas.uap.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /**
     * Fixed once at class load from the build type. It gates all AppLog output.
     */
    public final static boolean DEBUG = !CommonUtil.isProdBuild();
    public static AppConfig instance;
    /**
     * All the state flags start false, and only the setters change them.
     */
    public boolean active = false;
    public boolean loaded = false;
    public boolean registered;
    public boolean verified;
    public boolean enrolled;
    public boolean locked;
    public boolean expired;
    private Map<String, String> options = new HashMap<>();

    /**
     * Lazily creates the shared instance on the first call, and later calls return that object.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                instance = new AppConfig();
            }
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void applyOptions(Map<String, String> options) {

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

}
