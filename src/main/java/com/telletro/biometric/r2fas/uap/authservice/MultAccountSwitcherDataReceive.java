/*
 * Extends StandardDataReceive with a list of AppConfigParams entries.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.util.ArrayList;

public class MultAccountSwitcherDataReceive extends StandardDataReceive{

    /**
     * Stored as appConfig but read and written through getParams and setParams.
     */
    private ArrayList<AppConfigParams>  appConfig;

    public ArrayList<AppConfigParams> getParams() {
        return appConfig;
    }

    public void setParams(ArrayList<AppConfigParams> params) {
        this.appConfig = params;
    }
}
