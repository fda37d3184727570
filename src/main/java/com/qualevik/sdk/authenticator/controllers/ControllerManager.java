/*
 * Routes authentication events from capture controllers to listener callbacks through Android
 * Handlers, and drives the end of an authentication. Callers register either a bare handler per
 * instance id (storeAuthenticatorCallback) or a controller with its own handler
 * (storeControllerCallback). The send methods look up the handler for an id, preferring the bare
 * one, and post a Message whose what code the callback maps to a listener method. terminate then
 * either broadcasts a UI shutdown or hands the result bundle to the controller, and installs one
 * shared completion handler that postMainMessage later fires.
 */
package com.qualevik.sdk.authenticator.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.core.ControllerListener;
import com.qualevik.sdk.authenticator.loader.BroadcastSender;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControllerManager {

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance hands out
     * this one object, so both maps are shared by all callers.
     */
    private static final ControllerManager instance = new ControllerManager();
    /**
     * Shared completion handler, replaced on every terminate call, so only the most recently given
     * CompletionListener is reachable through it.
     */
    private Handler handler;
    /**
     * Handlers registered without a controller, keyed by instance id; capped at 20 like the
     * controller map, so older entries are evicted silently.
     */
    private Map<String, Handler> handlers = createCache(20);
    /**
     * Controller holders keyed by each controller's own instance id; removed by destroyController
     * or by the listener when the controller completes.
     */
    private Map<String, ControllerHolder> controllers = createCache(20);

    private ControllerManager() {}

    /**
     * Result keys are copied after the two fixed entries, so a result that itself holds
     * "AuthSuccess" or "HandleId" overrides them; a null result yields just the two.
     */
    private Bundle buildResultBundle(String instanceId, boolean authSuccess, Bundle result) {
        Bundle resultsBundle = new Bundle();
        resultsBundle.putBoolean("AuthSuccess", authSuccess);
        resultsBundle.putString("HandleId", instanceId);
        if (result != null) {
            resultsBundle.putAll(result);
        }
        return resultsBundle;
    }

    /**
     * Three separate checks each throw a RuntimeException: no holder under the id, a holder whose
     * controller is null, or a controller that does not implement ResultListener.
     */
    private com.qualevik.sdk.authenticator.core.ResultListener getController(String instanceId) {
        ControllerHolder controllerHolder = controllers.get(instanceId);
        if (controllerHolder == null) {
            throw new RuntimeException("Controller with instancedId: " + instanceId + " not found.");
        }
        CaptureController controller = controllerHolder.getController();
        if (controller == null) {
            throw new RuntimeException("Controller with instancedId: " + instanceId + " is null.");
        }
        if (!(controller instanceof com.qualevik.sdk.authenticator.core.ResultListener)) {
            throw new RuntimeException("Controller with instancedId: " + instanceId + " must implement AdosCaptureControllerProtocol.");
        }
        return (com.qualevik.sdk.authenticator.core.ResultListener) controller;
    }

    // Access-ordered map that evicts the least recently used entry beyond the capacity.
    private <K, V> Map<K, V> createCache(final int capacity) {
        // With capacity 20 the requested initial size is 20 * 10 / 7 = 28 at load factor 0.7; the
        // true flag orders by access, so a get also counts as use, and the 21st distinct key drops
        // the entry touched longest ago.
        return new LinkedHashMap<K, V>(capacity * 10 / 7, 0.7F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    // A controller's events go to the handler its holder keeps for the listener.
    private Handler findHandler(String instanceId) {
        // A handler stored by storeAuthenticatorCallback wins over a controller's own handler for
        // the same id; null means neither exists and the caller drops the message.
        Handler handler = handlers.get(instanceId);
        ControllerHolder controllerHolder = controllers.get(instanceId);
        return (handler == null && controllerHolder != null) ? controllerHolder.getHandler() : handler;
    }

    public static ControllerManager getInstance() {
        return instance;
    }

    /**
     * When a bare handler is registered, only it is removed and any controller under the same id
     * stays; otherwise the controller is completed, a failure in complete is logged rather than
     * thrown, and the holder is removed either way.
     */
    public void destroyController(String instanceId) {
        if (null != handlers.get(instanceId)) {
            handlers.remove(instanceId);
        } else {
            ControllerHolder controllerHolder = controllers.get(instanceId);
            if (controllerHolder != null) {
                CaptureController controller = controllerHolder.getController();

                if (null != controller) {
                    try {
                        controller.complete();
                    } catch (Exception e) {
                        Log.e("DAON", "Failed to destroy controller of class: " +
                                controller.getClass().getName() +
                                " with authenticator ID: " +
                                controller.getAuthenticatorId() +
                                ", instance ID: " +
                                controller.getInstanceId() +
                                ", isRegistration: " +
                                controller.isRegistration() +
                                ", auth mode: " +
                                controller.getAuthenticationMode(), e);
                    }
                }
                controllers.remove(instanceId);
            }
        }
    }

    public CaptureController findController(String controllerId) {
        ControllerHolder controllerHolder = controllers.get(controllerId);
        if (controllerHolder != null) {
            return controllerHolder.getController();
        }
        return null;
    }

    /**
     * What codes are 0 string, 1 name array, 2 error and 3 extras, matching
     * AuthenticatorCallbackHandler; a delay below 1 ms sends at once, and a null id or missing
     * handler drops the message without error.
     */
    public void sendArrayMessage(String instanceId, String[] array, Bundle bundle, long delay) {
        Message message;

        if (instanceId != null) {
            Handler handler = findHandler(instanceId);
            if (null != handler) {
                message = handler.obtainMessage(1, array);
                if (delay < 1) {
                    message.sendToTarget();
                } else {
                    handler.sendMessageDelayed(message, delay);
                }
            }
        }
    }

    public void sendErrorMessage(String instanceId, int code, String message, long delay) {
        Message msg;

        if (instanceId != null) {
            Handler handler = findHandler(instanceId);

            if (null != handler) {
                // The error code goes into both arg1 and arg2; the receiving callback reads only
                // arg1.
                msg = handler.obtainMessage(2, code, code, message);
                if (delay < 1) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    public void sendStringMessage(String instanceId, String message, Bundle bundle, long delay) {
        Message msg;

        if (instanceId != null) {
            Handler handler = findHandler(instanceId);

            if (null != handler) {
                msg = handler.obtainMessage(0, message);
                if (delay < 1) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * Sends what 0 to the shared handler, which TerminateHandler turns into onComplete; terminate
     * must have installed that handler beforehand.
     */
    public void postMainMessage(long delay) {
        Message msg = handler.obtainMessage(0, null);
        if (delay < 1) {
            msg.sendToTarget();
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    public void sendBundleMessage(String instanceId, Bundle callbackExtras, long delay) {
        Message msg;

        if (instanceId != null) {
            Handler handler = findHandler(instanceId);

            if (null != handler) {
                msg = handler.obtainMessage(3, callbackExtras);
                if (delay < 1) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * The listener unregisters the completed controller by its instance id, so later sends for
     * that id find no handler unless a bare one exists.
     */
    protected ControllerListener createControllerListener() {
        return new ControllerListener() {
            @Override
            public void onComplete(CaptureController controller) {
                if (null != controller) {
                    controllers.remove(controller.getInstanceId());
                }
            }
        };
    }

    /**
     * Handler(Callback) binds to the calling thread's Looper, so this must run on a thread that
     * has one, and listener calls arrive on that thread; a repeated id replaces the earlier
     * handler.
     */
    public void storeAuthenticatorCallback(String instanceId, AuthenticatorInstance callback, AuthenticatorInstance.AuthEventListener resultCallback) {
        Handler handler = new Handler(new AuthenticatorCallbackHandler(callback, resultCallback));
        Log.d("sttt", "AB storeAuthenticatorCallback. Instance ID: " + instanceId);
        handlers.put(instanceId, handler);
    }

    /**
     * The completion listener is attached before the holder is stored; a second controller with
     * the same instance id replaces the first holder.
     */
    public void storeControllerCallback(CaptureController controller, AuthenticatorInstance callback, AuthenticatorInstance.AuthEventListener resultCallback) {
        controller.setListener(createControllerListener());
        ControllerHolder controllerHolder = new ControllerHolder(controller, callback, resultCallback);
        Log.d("sttt", "AB storeControllerCallback. Instance ID: " + controller.getInstanceId());
        controllers.put(controller.getInstanceId(), controllerHolder);
    }

    public void terminate(Context context, String instanceId, boolean authSuccess, Bundle result, AuthenticatorInstance.CompletionListener callback) {
        // A bare handler under the id means there is no controller to notify, so the result is
        // broadcast as "TerminateUI" instead; otherwise getController throws for an unknown or
        // unsuitable id.
        if (handlers.containsKey(instanceId)) {
            handler = new Handler(new TerminateHandler(callback));
            BroadcastSender.getInstance(context).send("TerminateUI", buildResultBundle(instanceId, authSuccess, result));
        } else {
            com.qualevik.sdk.authenticator.core.ResultListener controller = getController(instanceId);
            ControllerHolder controllerHolder = controllers.get(instanceId);
            // The completion callback is installed before onResult, so a completion message posted
            // during onResult already finds TerminateHandler in place.
            controllerHolder.setTerminateCallback(callback);
            controller.onResult(buildResultBundle(instanceId, authSuccess, result));
        }
    }


    /**
     * Translates what codes into calls on the event listener, passing the AuthenticatorInstance it
     * was built with; msg.obj is cast to the type each sender put there.
     */
    class AuthenticatorCallbackHandler implements Handler.Callback {

        AuthenticatorInstance callback;
        AuthenticatorInstance.AuthEventListener resultCallback;

        public AuthenticatorCallbackHandler(AuthenticatorInstance callback, AuthenticatorInstance.AuthEventListener resultCallback) {
            this.callback = callback;
            this.resultCallback = resultCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resultCallback.onMessage(callback, (String) msg.obj);
                    return true;
                case 1:
                    resultCallback.onNamesReceived(callback, (String[]) msg.obj);
                    return true;
                case 2:
                    resultCallback.onError(callback, msg.arg1, (String) msg.obj);
                    return true;
                case 3:
                    resultCallback.onExtrasReceived(callback, (Bundle) msg.obj);
                    return true;
            }
            // Unknown codes return false, which lets Handler fall back to its own handleMessage.
            return false;
        }
    }

    class ControllerHolder {

        private final CaptureController controller;
        private final Handler eventHandler;

        public ControllerHolder(CaptureController controller, AuthenticatorInstance callback, AuthenticatorInstance.AuthEventListener resultCallback) {
            this.controller = controller;
            eventHandler = new Handler(new AuthenticatorCallbackHandler(callback, resultCallback));
        }

        public CaptureController getController() {
            return controller;
        }

        Handler getHandler() {
            return eventHandler;
        }

        /**
         * Writes the manager's shared handler field, not this holder's event handler, so it
         * overrides any completion listener set by an earlier terminate.
         */
        void setTerminateCallback(AuthenticatorInstance.CompletionListener callback) {
            handler = new Handler(new TerminateHandler(callback));
        }
    }

    /**
     * Handles only what 0, sent by postMainMessage, calling the completion listener once per
     * message.
     */
    class TerminateHandler implements Handler.Callback {

        AuthenticatorInstance.CompletionListener terminateCallback;

        public TerminateHandler(AuthenticatorInstance.CompletionListener terminateCallback) {
            this.terminateCallback = terminateCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    terminateCallback.onComplete();
                    return true;
            }
            return false;
        }
    }
}
