/*
 * Starts the authenticator framework through one shared instance. initialise keeps the args and UI
 * provider, applies three string flags from the args to AuthState and posts a SessionLauncher
 * start to the main thread. It then runs crypto initialisation and, only if that reports no error,
 * AuthenticatorManager initialisation with the stored UI provider. The initialising flag turns
 * away calls made while an attempt is running. It is cleared on every completion path before the
 * caller's callback runs, so a later call can start again.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.authenticator.loader.AuthenticatorManager;
import com.qualevik.sdk.authenticator.base.AuthState;
import com.qualevik.sdk.crypto.CryptoManager;

public class SdkBootstrap {

    /**
     * Written from callbacks that may arrive on other threads; volatile makes each write visible
     * to the next initialise call.
     */
    private volatile boolean initialising = false;

    public interface InitCallback {
        void onSuccess();
        void onFailure(Throwable throwable);
    }

    private Bundle initArgs;

    private UiClassProvider uiProvider;

    private static SdkBootstrap instance = new SdkBootstrap();

    private SdkBootstrap() {
    }

    /**
     * Get the SdkBootstrap instance used to initialise the framework.
     *
     * @return SdkBootstrap instance singleton
     */
    public static SdkBootstrap getInstance() {
        return instance;
    }

    /**
     * Get the args used to initialise the framework.
     * @return requested arguments as passed to {@link #initialise(Context, Bundle, UiClassProvider, InitCallback)}
     */
    public Bundle getInitArgs() {
        return initArgs;
    }

    /**
     * Initialises the framework. Calls made while an initialisation is in progress are ignored.
     *
     * @param completionListener listener that will be notified of completion succeeded or failed.
     */
    public void initialise(final Context context, final Bundle args, final UiClassProvider uiClassProvider, final SdkBootstrap.InitCallback completionListener) {

        if (!initialising) {

            initialising = true;

            // Overwritten on each accepted call, so getInitArgs returns the latest args even
            // before initialisation completes.
            initArgs = args;

            // Each flag is applied only when args is non-null; with null args, AuthState keeps
            // whatever values it already had.
            applyScreenCapture(args);

            applyOverlayDetection(args);

            applyForceFingerprint(args);

            setUiProvider(uiClassProvider);

            Handler handler = new Handler(Looper.getMainLooper());
            // The launcher starts on the main thread at a later turn of its loop. When initialise
            // itself runs on the main thread, initialiseCore begins before this Runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    com.qualevik.sdk.authenticator.loader.SessionLauncher launcher =
                            com.qualevik.sdk.authenticator.loader.SessionLauncher.create(context, args);
                    launcher.start(null);
                }
            });

            initialiseCore(context, args, completionListener);
        }
    }

    private void initialiseCore(final Context context, final Bundle args, final SdkBootstrap.InitCallback completionListener) {
        try {
            CryptoManager.getInstance().init(
                    context, args, new CryptoManager.CryptoInitCallback() {
                        @Override
                        public void onComplete(Throwable throwable) {
                            if (throwable == null) {
                                AuthenticatorManager.getInstance().init(
                                        context, args, uiProvider, new AuthenticatorManager.InitCallback() {

                                            @Override
                                            public void onFailure(Throwable t) {
                                                initialising = false;
                                                completionListener.onFailure(t);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                // The flag is cleared before notifying, so the
                                                // callback may call initialise again and have it
                                                // accepted.
                                                initialising = false;
                                                completionListener.onSuccess();
                                            }
                                        });
                            } else {
                                initialising = false;
                                completionListener.onFailure(throwable);
                            }
                        }
                    });

        } catch (Throwable t) {
            initialising = false;
            completionListener.onFailure(t);
        }
    }

    private void applyForceFingerprint(Bundle args) {
        if (args != null) {
            // Parsed with Boolean.parseBoolean, so only "true" in any letter case enables it, and
            // "yes" or "1" gives false. A missing key uses the default given here: false for this
            // flag and for screen capture, true for overlay detection.
            String screen = args.getString("com.qualevik.sdk.forceFingerprintAPIUsage", "false");
            AuthState.getInstance().touch(Boolean.parseBoolean(screen));
        }
    }

    private void setUiProvider(UiClassProvider uiClassProvider) {
        this.uiProvider = uiClassProvider;
    }

    private void applyOverlayDetection(Bundle args) {
        if (args != null) {
            String overlayDetection = args.getString("com.qualevik.sdk.overlaydetection.enabled", "true");
            AuthState.getInstance().setOverlayDetectionEnabled(Boolean.parseBoolean(overlayDetection));
        }
    }

    private void applyScreenCapture(Bundle args) {
        if (args != null) {
            String screenCapture = args.getString("com.qualevik.sdk.screencapture.enabled", "false");
            AuthState.getInstance().setScreenCaptureEnabled(Boolean.parseBoolean(screenCapture));
        }
    }


}
