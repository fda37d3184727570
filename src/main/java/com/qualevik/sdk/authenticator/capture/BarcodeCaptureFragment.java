package com.qualevik.sdk.authenticator.capture;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.otp.OtpGenerator;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Capture fragment for the OTP authenticator. When the OTP transaction
 * user interface is requested, a QR code is scanned with the camera.
 */
public class BarcodeCaptureFragment extends CaptureFragment {

    /**
     * Contains the barcode reading API from the Google Mobile Vision SDK.
     */
    protected BarcodeDetector barcodeDetector;

    /**
     * Contains the camera device abstraction.
     */
    protected CameraSource cameraSource;

    /**
     * The camera preview widget used to display the captured data
     * over the surface.
     */
    protected SurfaceView cameraView;

    /**
     * Button used to toggle the flash.
     */
    protected ImageButton flashButton;

    /**
     * Track if the flash is turned on or off.
     */
    protected boolean flashOn;

    /**
     * Set once the camera may be started; it is started as soon as
     * the preview surface is ready. See {@link #surfaceReady}.
     */
    protected boolean startRequested;

    /**
     * Set only after cameraSource.start succeeds and cleared when the preview surface goes;
     * startCamera checks it so a running camera is never started twice.
     */
    private boolean cameraStarted;
    /**
     * Set by surfaceCreated. startCamera does nothing until it is true, because start needs a live
     * preview surface.
     */
    private boolean surfaceReady;
    private boolean codeReceived;
    private CaptureDelay fragmentFinishDelay = CaptureDelay.DEFAULT;
    private AccessResult permissionState = null;

    // the camera source does not expose its camera, so it is read by reflection
    protected static Camera findCamera(CameraSource source) {
        // Only the first declared field of type Camera is used. The loop breaks after it whether
        // or not reading it works. The result is null when there is no such field, when it cannot
        // be read, or when it is still null because the camera has not been started.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera)field.get(source);
                    if (camera != null) {
                        return camera;
                    }
                    return null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }

    /**
     * Used to report the delay to apply when the fragment is to finish.
     *
     * @return The delay before the fragment finishes.
     */
    public CaptureDelay getFragmentFinishDelay() {
        return fragmentFinishDelay;
    }

    /**
     * Core life cycle method called when the fragment is to be created.
     * If the OTP transaction user interface is required, then the
     * {@link #createQrView} method is called to begin creating the
     * user interface.  If the authentication is being done in
     * managed mode, a minimalist silent user interface is created.
     *
     * @param inflater The layout inflater to use to build the view.
     * @param container The parent view for the user interface.
     * @param savedInstanceState When the fragment is recreated after being
     *                           destroyed, this parameter contains data
     *                           most recently provided by
     *                           {@link #onSaveInstanceState}.
     *                           Otherwise <code>null</code>
     * @return The user interface, if required.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The QR screen is shown only outside registration and only when otpTransactionUI is true.
        // Otherwise a managed capture gets the silent layout, and any other case gets no view.
        if (!isRegistration() && getBooleanExtension("otpTransactionUI", false)) {
            return createQrView(inflater, container, savedInstanceState);
        } else if (isManaged()) {
            return inflater.inflate(R.layout.daon_silent, container, false);
        }
        return null;
    }

    @Override
    public void onPause() {
        // The torch is switched off and the button icon reset before pausing, so the flag and the
        // icon stay in step.
        if (flashOn) {
            turnFlashOff();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] name, int[] result) {
        // 44 is the request code that start() passes to checkPermissions. Any other code belongs
        // to the superclass.
        if (request == 44) {
            // allGranted treats an empty result array as a denial.
            if (allGranted(result)) {
                permissionState = AccessResult.GRANTED;
                // The flag is set before the start attempt. If the surface is not ready yet,
                // surfaceCreated starts the camera later.
                startRequested = true;
                startCamera();
            } else {
                permissionState = AccessResult.DENIED;
                // The outcome is remembered in permissionState, so a later start() fails at once
                // without asking again.
                captureFailed(1, getString(R.string.qr_camera_permission_denied), getFragmentFinishDelay());
            }
        } else {
            super.onRequestPermissionsResult(request, name, result);
        }
    }

    /**
     * Called to begin the capture.  If the OTP transaction user interface
     * is being used, then this method requests the camera permission if
     * needed and starts the camera to feed the QR scanner.  If not being
     * used, then the OTP is generated directly.
     */
    @Override
    public void start() {
        // This is the negation of the QR screen condition in onCreateView. Without the QR screen
        // the OTP is generated at once, with no scanned code.
        if (isRegistration() || !getBooleanExtension("otpTransactionUI", false)) {
            submitOtp(null);
        } else {
            // A null state means the user has not answered yet. A true result from
            // checkPermissions starts the camera now. Otherwise the answer arrives in
            // onRequestPermissionsResult.
            if (permissionState == null) {
                if (checkPermissions(Manifest.permission.CAMERA, 44)) {
                    startRequested = true;
                    startCamera();
                }
            } else if (permissionState != AccessResult.GRANTED) {
                captureFailed(1, getString(R.string.qr_camera_permission_denied), getFragmentFinishDelay());
            }
        }
    }

    protected View createQrView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the QR scan layout
        View view = inflater.inflate(R.layout.daon_ootp_qr_scan, container, false);

        // check if there is a flash available
        PackageManager pm = getContext().getPackageManager();
        // The flash controls are hidden on devices without a camera flash.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            LinearLayout flashBar = view.findViewById(R.id.flash_bar);
            flashBar.setVisibility(View.GONE);
        }

        cameraView = view.findViewById(R.id.camera_view);
        // move the camera preview to the top
        cameraView.setZOrderMediaOverlay(true);

        // setup the barcode detector
        barcodeDetector = new BarcodeDetector.Builder(getContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // If the detector cannot run, a toast is shown, the capture fails and no view is returned.
        // The camera source and surface callbacks are then never set up.
        if (!barcodeDetector.isOperational()) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Sorry, the detector could not be set up!", Toast.LENGTH_LONG).show();
            captureFailed(1, getString(R.string.qr_camera_start_failure), getFragmentFinishDelay());
            return null;
        }

        // The back camera is used at 24 fps with autofocus. 1920x1024 is only a requested preview
        // size.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(24.0f)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1920, 1024)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // This flag must be set before startCamera runs, or startCamera's guard would skip
                // the start.
                surfaceReady = true;
                if (startRequested) {
                    startCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera is stopped whenever the preview surface goes away, for example when
                // the view is torn down, and starts again on the next surfaceCreated.
                cameraSource.stop();
                cameraStarted = false;
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // The detector reports the code in every frame while it is in view; only the
                // first one is submitted, on the main thread.
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0 && !codeReceived) {
                    codeReceived = true;
                    final String qrCode = barcodes.valueAt(0).rawValue;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            submitOtp(qrCode);
                        }
                    });
                }
            }
        });

        flashButton = view.findViewById(R.id.flash_button);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag decides the direction of the toggle. Both turnFlash methods update the
                // icon and flashOn.
                if (flashOn) {
                    turnFlashOff();
                } else {
                    flashButton.setImageResource(R.drawable.flashlight_on);
                    turnFlashOn();
                }
            }
        });

        return view;
    }

    protected void failWithError(Exception ex, int errorMessageId, int errorId) {
        reportCaptureFailed(ex, errorMessageId);
        // A failure reported here uses a fixed 500 ms delay, not the fragment finish delay.
        captureFailed(errorId, ex.getLocalizedMessage(), DELAY_MILLIS);
    }

    protected void startCamera() {
        // The camera starts only once, and only with a surface. Callers set startRequested first
        // so that surfaceCreated can retry.
        if (!cameraStarted && surfaceReady) {
            try {
                cameraSource.start(cameraView.getHolder());
                cameraStarted = true;
            } catch (IOException ie) {
                Log.e("DAON", getString(R.string.qr_camera_start_failure), ie);
                this.captureFailed(1,
                        getString(R.string.qr_camera_start_failure),
                        getFragmentFinishDelay());
            } catch (SecurityException se) {
                Log.e("DAON", getString(R.string.qr_camera_start_failure), se);
                this.captureFailed(1,
                        getString(R.string.qr_camera_start_failure),
                        getFragmentFinishDelay());
            }
        }
    }

    protected void submitOtp(String qrCode) {
        OtpGenerator otp = new OtpGenerator();
        try {
            // Registration enrols. Otherwise the scanned code is verified, and it is null when
            // start() skips the QR screen. The result bundle is merged into the info extensions.
            Bundle result = isRegistration() ?
                    otp.startSession(getContext(), getAuthenticatorId(), getExtensions()) :
                    otp.generateOtp(getContext(), getAuthenticatorId(), getExtensions(), qrCode);
            getInfoExtensions().putAll(result);
        } catch (Exception ex) {
            if (isRegistration()) {
                // 2002 reports an enrol failure and 2001 a verify failure.
                failWithError(ex, R.string.ootp_enroll_failed, 2002);
            } else {
                failWithError(ex, R.string.ootp_verify_failed, 2001);
            }
            return;
        }

        // if we have returned from the OTP transaction ui,
        // then delay the completion of the capture; otherwise
        // just complete the capture
        if (getBooleanExtension("otpTransactionUI", false)) {
            completeCaptureAndRegisterKeys(getFragmentFinishDelay());
        } else {
            completeCaptureAndRegisterKeys(0);
        }
    }

    protected void turnFlashOff() {
        try {
            // findCamera returns null before the camera has started. The resulting exception is
            // caught and logged, and the icon and flashOn still change.
            Camera camera = findCamera(cameraSource);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e("DAON", e.getMessage());
            e.printStackTrace();
        }
        flashButton.setImageResource(R.drawable.flashlight_off);
        flashOn = false;
    }

    protected void turnFlashOn() {
        try {
            Camera camera = findCamera(cameraSource);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e("DAON", e.getMessage());
            e.printStackTrace();
        }
        flashButton.setImageResource(R.drawable.flashlight_on);
        flashOn = true;
    }

    private boolean allGranted(int[] result) {
        // A result with no entries counts as not granted; every entry must be PERMISSION_GRANTED.
        if (result.length < 1) {
            return false;
        }
        for (int r : result) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
