/*
 * Covers the QR login entry. Before registration the button only shows error_msg_text_not_reg_yet
 * and requests no permission; after registration it requests the camera. The second test bypasses
 * scanning: it starts LoginAuthenticationQrCodeActivity with the service's token for the user as
 * IN_JSON_WEB_TOKEN. It then picks one of two pending logins from a dialog list and approves it
 * with the biometric prompt. Finally it checks that only that login is DONE and that the activity
 * finished with RESULT_OK.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import standin.AuthService;
import standin.Device;

public class QrCodeTest extends AppTest {

    @Test
    public void qrLoginAsksForTheCameraOnceRegistered() {
        MainActivity main = startApp();
        device.clickOn(app.getString(R.string.label_qr_login));
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_not_reg_yet)));
        // A null last request shows that no permission was asked for at all.
        assertNull(shadowOf(main).getLastRequestedPermission());
        device.clickOn(app.getString(android.R.string.ok));
        // main is replaced by the MainActivity that register returns, so the permission check
        // reads the right activity.
        main = register(true);
        device.clickOn(app.getString(R.string.label_qr_login));
        // Exactly one permission, CAMERA, is requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /** A scanned login code stands for a user with two pending logins: the user picks one and approves it. */
    @Test
    public void qrLoginWithSeveralPendingLoginsAsksWhichOne() {
        register(false);
        AuthService.Login first = service.requestLogin("12345678", "eBanking", "row-one", null);
        AuthService.Login second = service.requestLogin("12345678", "eBanking", "row-two", null);
        Intent scanned = new Intent().putExtra("IN_JSON_WEB_TOKEN", service.token(service.userOf("12345678").id));
        Activity qr = device.start(LoginAuthenticationQrCodeActivity.class, scanned);
        waitUntil(() -> device.screen().contains(app.getString(R.string.dialog_select_service_user_title)));
        ListView rows = ((AlertDialog) Device.dialog()).getListView();
        // Each item is turned into text with String.valueOf, so the names are whatever the list
        // items print as.
        List<String> names = IntStream.range(0, rows.getCount()).mapToObj(i -> String.valueOf(rows.getItemAtPosition(i)))
                .collect(Collectors.toList());
        // The names are compared as sets, so the dialog's order is left open.
        assertEquals(Set.of("row-one", "row-two"), Set.copyOf(names));
        // The index comes from the list just read, so the click lands on row-two wherever that row
        // appears.
        shadowOf(rows).performItemClick(names.indexOf("row-two"));
        device.clickOn(app.getString(R.string.ok));
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntil(qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // Only the chosen login is approved; the other stays PENDING.
        assertEquals(AuthService.PENDING, first.status);
        assertEquals(AuthService.DONE, second.status);
    }
}
