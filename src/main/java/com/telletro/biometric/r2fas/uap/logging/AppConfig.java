/*
 * Holds app-wide feature switches in one shared instance. DEBUG is fixed once at class load, from
 * whether the build is production. The switches are public fields with setters, and loaded records
 * that they have been filled in. Nothing in this class fills them itself.
 */
package com.telletro.biometric.r2fas.uap.logging;

import com.telletro.biometric.r2fas.uap.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /**
     * Evaluated once when the class initializes; AppLog checks it before each of its log calls.
     */
    public final static boolean DEBUG = !CommonUtil.isProdBuild();
    public static AppConfig instance;
    public boolean multiAccount = false;
    /**
     * Starts false, and only setLoaded changes it.
     */
    public boolean loaded = false;
    public boolean mainMenuDescription;
    public boolean regByBirth;
    public boolean multiOtp;
    public boolean operationHistory;
    public boolean platformLogins;
    private Map<String, String> options = new HashMap<>();

    /**
     * Creates the instance on the first call. Later calls return that same object, so a setting
     * made through one reference is seen through all of them.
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

    public void setMultiAccount(boolean multiAccount) {
        this.multiAccount = multiAccount;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setMainMenuDescription(boolean mainMenuDescription) {
        this.mainMenuDescription = mainMenuDescription;
    }

    public void setMultiOtp(boolean multiOtp) {
        this.multiOtp = multiOtp;
    }

    public void setOperationHistory(boolean operationHistory) {
        this.operationHistory = operationHistory;
    }

    public void setPlatformLogins(boolean platformLogins) {
        this.platformLogins = platformLogins;
    }

    public void setRegByBirth(boolean regByBirth) {
        this.regByBirth = regByBirth;
    }

}
