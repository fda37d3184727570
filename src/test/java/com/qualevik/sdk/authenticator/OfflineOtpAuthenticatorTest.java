/*
 * Exercises the offline OTP authenticator. openSession registers a key against the server's
 * certificate chain; after that, verify either yields an eight-digit code directly or, with
 * otpTransactionUI set, opens a capture screen whose barcode processor the test feeds by hand.
 * There is no camera, so field uses reflection to reach the fragment's BarcodeDetector and its
 * Processor. The static OperationalDetector flag decides whether the shadowed detector claims it
 * can run. Each test starts with openSession, which also fills the shared otp field.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfflineOtpAuthenticatorTest.OperationalDetector.class)
public class OfflineOtpAuthenticatorTest extends SdkTestSupport {

    /** The device's barcode scanner: there is no camera here, so it only says whether it can run. */
    @Implements(BarcodeDetector.class)
    public static class OperationalDetector {
        /**
         * Static, so it holds for every detector in the process and across tests; a test that
         * clears it must set it back.
         */
        static boolean operational = true;

        @Implementation
        protected boolean isOperational() {
            return operational;
        }
    }

    /** The server's self-signed P-256 certificate, as the server sends it in "ootpKeyChain". */
    private static final String KEY_CHAIN = "[\"MIIBfTCCASOgAwIBAgIUATFSCRWwklIhr9CkOvQfy4wCJiUwCgYIKoZIzj0EAwIwEzERMA8GA1UEAwwIb3RwLXRlc3QwIBcNMjYxMjE3MDI1MzU1WhgPMjEyNjExMjMwMjUzNTVaMBMxETAPBgNVBAMMCG90cC10ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7B4xkCHbd8TGlZmX5vz_xnUkZ2DVTN7KCoqAyiXdAihmqSzqNPSxxXXNbbTvnJt09yiUNgeFYEipMInSE9ffXKNTMFEwHQYDVR0OBBYEFAvMOAI9_LoNjTiJPkRp9Mdh3G13MB8GA1UdIwQYMBaAFAvMOAI9_LoNjTiJPkRp9Mdh3G13MA8GA1UdEwEB_wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgNhuFSDH0ivIIGDZo5PVQQKNR-eXx7pyL2rtmLphXtd4CIQCF0lc5Mj9GgRShJfncuW_SSz4Y5bg4ezvhMHVJLlLdgw==\"]";

    /**
     * Set by openSession and used by every later call in the same test.
     */
    private AuthenticatorInstance otp;

    /** Opens an OTP session on the server's key chain; the key store order it reports. */
    private String openSession() throws Exception {
        otp = authenticator(VerificationFactor.OTP);
        Events session = new Events();
        // The key chain travels as a register extension, in the JSON-array text form above.
        otp.register("otpkey", ext("ootpKeyChain", KEY_CHAIN), session);
        waitUntil(() -> session.messages.contains("otpkey"));
        return otp.getExtras().getString("keyStoreType");
    }

    @Test
    public void opensASessionAndGivesCodesWithAndWithoutAScannedCode() throws Exception {
        String order = openSession();
        assertEquals("257", otp.getExtras().getString("otp.ecdhPubKeyFormat"));
        assertNotNull(otp.getExtras().getString("otp.ecdhPubKey"));

        Events code = new Events();
        otp.verify(keys(order, "otpkey"), new Bundle(), code);
        waitUntil(() -> code.names != null);
        // A verify without a transaction screen completes on its own and leaves an eight-digit
        // code in the extras.
        assertTrue(otp.getExtras().getString("otpValue").matches("\\d{8}"));

        Events unknown = new Events();
        otp.verify(keys(order, "otherkey"), new Bundle(), unknown);
        waitUntil(() -> !unknown.errors.isEmpty());
        // Drains the main looper after the error arrives, so any late callback is recorded before
        // the list is checked to hold 2005 alone and names to stay null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(2005), unknown.errors);
        assertNull(unknown.names);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Events scanned = new Events();
        otp.verify(keys(order, "otpkey"), ext("otpTransactionUI", "true"), scanned);
        Object fragment = ((androidx.fragment.app.FragmentActivity) openCapture()).getSupportFragmentManager().getFragments().get(0);
        SparseArray<Barcode> codes = new SparseArray<>();
        Barcode barcode = new Barcode();
        barcode.rawValue = "transaction-42";
        codes.put(0, barcode);
        // Detections are pushed straight into the detector's processor, as a camera frame would
        // deliver them; the last argument marks the detector as operational.
        processor(fragment).receiveDetections(new Detector.Detections<>(codes, null, true));
        waitUntil(() -> scanned.names != null);
        // The scanned raw value comes back as transactionData, next to a newly made eight-digit
        // code.
        assertEquals("transaction-42", otp.getExtras().getString("transactionData"));
        assertTrue(otp.getExtras().getString("otpValue").matches("\\d{8}"));
    }

    @Test
    public void failsTheCaptureWhenTheScannerCannotRunOrTheCodeCannotBeMade() throws Exception {
        String order = openSession();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // a device whose scanner cannot run: the capture fails instead of waiting for a code
        OperationalDetector.operational = false;
        Events noScanner = new Events();
        try {
            otp.verify(keys(order, "otpkey"), ext("otpTransactionUI", "true"), noScanner);
            openCapture();
            // No detections are fed here, so error 1 must come from the capture itself.
            waitUntil(() -> noScanner.errors.contains(1));
        } finally {
            // Restored in finally so a failed wait does not leave later tests with a scanner that
            // cannot run.
            OperationalDetector.operational = true;
        }

        // a key chain that cannot be read: the capture fails and completes nothing
        Events unreadable = new Events();
        // ext takes alternating names and values; this call adds an unreadable key chain alongside
        // otpTransactionUI.
        otp.verify(keys(order, "otpkey"), ext("otpTransactionUI", "true", "ootpKeyChain", "[\"AAAA\"]"), unreadable);
        Object fragment = ((androidx.fragment.app.FragmentActivity) openCapture()).getSupportFragmentManager().getFragments().get(0);
        // A code is still scanned, so the failure is reached after detection, not before it.
        processor(fragment).receiveDetections(new Detector.Detections<>(scanned("transaction-43"), null, true));
        waitUntil(() -> unreadable.errors.contains(2001));
        assertNull(otp.getExtras().getString("token"));
    }

    @Test
    public void restartsTheCameraWhenThePreviewComesBack() throws Exception {
        String order = openSession();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 so the CameraSource has a camera to open.
        ShadowCamera.addCameraInfo(0, back);

        otp.verify(keys(order, "otpkey"), ext("otpTransactionUI", "true"), new Events());
        androidx.fragment.app.FragmentActivity screen = (androidx.fragment.app.FragmentActivity) openCapture();
        Object fragment = screen.getSupportFragmentManager().getFragments().get(0);
        SurfaceView preview = screen.findViewById(R.id.camera_view);
        SurfaceHolder holder = preview.getHolder();
        // Looked up once, so the same CameraSource instance is checked after each surface event
        // below.
        Object source = field(fragment, CameraSource.class);
        // Surface callbacks are driven by hand through the fake holder, since no real surface is
        // ever created; the assertion shows that surfaceCreated opens the camera.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        assertNotNull(field(source, Camera.class));
        // the app goes to the background and comes back
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(holder);
        // A second surfaceCreated after the destroy must open the camera again on the same source.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        assertNotNull(field(source, Camera.class));
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(holder);
    }

    /**
     * Wraps one barcode with the given raw value at key 0, the same shape the first test builds
     * inline.
     */
    private static SparseArray<Barcode> scanned(String value) {
        SparseArray<Barcode> codes = new SparseArray<>();
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        codes.put(0, barcode);
        return codes;
    }

    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processor(Object fragment) throws Exception {
        // Finds the fragment's BarcodeDetector field, then the processor field inside that
        // detector; field searches superclasses, so a processor declared in Detector itself is
        // found.
        Object detector = field(fragment, BarcodeDetector.class);
        return (Detector.Processor<Barcode>) field(detector, Detector.Processor.class);
    }

    /**
     * Returns the value of the first declared field whose type is the given type or a subtype,
     * searching the owner's class and then each superclass; private fields are made readable
     * first. If one class declares two matching fields, getDeclaredFields order decides which one
     * is returned, and that order is unspecified. No match anywhere throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }
}
