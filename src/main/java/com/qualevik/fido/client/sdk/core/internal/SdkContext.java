/*
 * Holds one shared instance of the SDK's process-wide settings; setContext must run before
 * getContext, getStore or getPreferences give usable values, because the context and the store are
 * set only there.
 */
package com.qualevik.fido.client.sdk.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ados.store.RegistrationStore;

import com.qualevik.fido.client.sdk.core.IFidoSdk;

/**
 * Process-wide state of the SDK: the application context, the licence, the UI mode and the
 * registration store.
 */
public class SdkContext {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final SdkContext instance = new SdkContext();

    private Context context;
    private LicenseManager licenseManager = new LicenseManager();
    private IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUI = IFidoSdk.AuthenticatorChoiceUI.Standard;
    /**
     * Stays null until setContext has run.
     */
    private RegistrationStore store;

    public static SdkContext getInstance() {
        return instance;
    }

    public synchronized void setContext(Context context) {
        // The application context is kept rather than the one passed in, and each call builds a
        // new store from it, replacing any earlier store.
        this.context = context.getApplicationContext();
        this.store = new RegistrationStore(this.context);
    }

    public Context getContext() {
        return context;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public IFidoSdk.AuthenticatorChoiceUI getAuthenticatorChoiceUI() {
        return authenticatorChoiceUI;
    }

    /**
     * Reads the default preferences of the context that setContext stored.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUI) {
        this.authenticatorChoiceUI = authenticatorChoiceUI;
    }

    public RegistrationStore getStore() {
        return store;
    }
}
