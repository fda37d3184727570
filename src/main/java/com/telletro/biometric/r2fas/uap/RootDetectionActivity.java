/*
 * Runs RootBeer root checks when created, adds an Error for each check that fires, and returns
 * that list to the caller without showing any screen. The verdict comes from a separate re-run of
 * a subset of the checks; busybox, test-keys, cloaking-app and SELinux findings only add list
 * entries. A rooted verdict finishes with the first Error's code as result, otherwise with
 * RESULT_OK, both carrying the list and a response flag.
 */
package com.telletro.biometric.r2fas.uap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.util.Utils;
import com.telletro.biometric.r2fas.uap.authservice.Error;
import com.telletro.biometric.r2fas.uap.base.BaseActivity;

import java.util.ArrayList;

public class RootDetectionActivity extends BaseActivity {

    private String isRooted = "";

    private final String rooted = "ROOTED";

    private final String noRooted = "NOTROOTED";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RootBeer rootBeer = new RootBeer(this);

        // Checks add entries in this fixed order, so the first entry is the earliest check that
        // matched.
        ArrayList<Error> errorList = new ArrayList<>();

        if (rootBeer.detectRootManagementApps()) {
            errorList.add(Error.ROOT_MANAGEMENT_APPS);
        }

        if (rootBeer.detectPotentiallyDangerousApps()) {
            errorList.add(Error.POTENTIALLY_DANGEROUS_APPS);
        }

        if (rootBeer.detectTestKeys()) {
            errorList.add(Error.TEST_KEYS);
        }

        if (rootBeer.checkForBusyBoxBinary()) {
            errorList.add(Error.BUSYBOX_BINARY);
        }

        if (rootBeer.checkForSuBinary()) {
            errorList.add(Error.SU_BINARY);
        }

        if (rootBeer.checkSuExists()) {
            errorList.add(Error.SU_EXISTS);
        }

        if (rootBeer.checkForRWPaths()) {
            errorList.add(Error.RW_PATHS);
        }

        if (rootBeer.checkForDangerousProps()) {
            errorList.add(Error.DANGEROUS_PROPS);
        }

        if (rootBeer.checkForRootNative()) {
            errorList.add(Error.ROOT_NATIVE);
        }

        if (rootBeer.detectRootCloakingApps()) {
            errorList.add(Error.ROOT_CLOAKING_APPS);
        }

        if (Utils.isSelinuxFlagInEnabled()) {
            errorList.add(Error.SELINUX_FLAG_ENABLE);
        }

        // The verdict is decided apart from the list, so entries such as test keys or busybox can
        // still lead to onSuccess.
        if (isRootedWithoutBusyBoxCheckAndTestKey(rootBeer)) {
            isRooted = rooted;
            onError(errorList);
        } else {
            isRooted = noRooted;
            onSuccess(errorList);
        }

    }

    /**
     * RootBeer's isRooted checks without the busybox and test-keys ones (RootBeer 0.1.0 has no such
     * call); each of them also adds an entry to the list above.
     */
    private static boolean isRootedWithoutBusyBoxCheckAndTestKey(RootBeer rootBeer) {
        // The || chain stops at the first check that returns true.
        return rootBeer.detectRootManagementApps() || rootBeer.detectPotentiallyDangerousApps()
                || rootBeer.checkForSuBinary() || rootBeer.checkForDangerousProps() || rootBeer.checkForRWPaths()
                || rootBeer.checkSuExists() || rootBeer.checkForRootNative();
    }

    public void onError(ArrayList<Error> errors) {
        Intent intent = new Intent();

        intent.putExtra("errorList",errors);
        intent.putExtra("response",true);

        // The result code is the code of the first listed Error; response is true here and false
        // in onSuccess.
        setResult(errors.get(0).getCode(),intent);
        finish();
    }

    public void onSuccess(ArrayList<Error> errorList) {
        Intent intent = new Intent();

        intent.putExtra("errorList",errorList);
        intent.putExtra("response",false);

        setResult(Activity.RESULT_OK,intent);
        finish();

    }
}
