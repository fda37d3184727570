/*
 * Turns pushed cloud messages into a broadcast inside this app and hands each refreshed push token
 * to SharedPreferencesHelper. onMessageReceived acts only on messages that carry a notification
 * part. It copies the notification body, and the data payload's "type" value when it is non-empty,
 * into intent extras under this class's public keys. A receiver registered for
 * INTENT_ACTION_FCM_NOTIFICATION reads them back. onNewToken stores each new token after the
 * superclass has handled it.
 */
package com.telletro.biometric.r2fas.uap.firebase;

import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action a receiver filters on; the extras below are the keys it reads back from the intent.
     */
    public static final String INTENT_ACTION_FCM_NOTIFICATION = "com.telletro.biometric.r2fas.uap.intent.action.FCM_NOTIFICATION";
    public static final String INTENT_EXTRAS_OUT_PARAM_FCM_NOTIFICATION_MESSAGE = "OUT_FCM_NOTIFICATION_MESSAGE";

    public static final String INTENT_EXTRAS_OUT_PARAM_FCM_NOTIFICATION_TYPE = "OUT_FCM_NOTIFICATION_MESSAGETYPE";

    public static final  String INTENT_EXTRAS_OUT_PARAM_FCM_TYPE_ADDACOUNT = "addaccount";

    public static final  String INTENT_EXTRAS_OUT_PARAM_FCM_TYPE_PRELOGIN = "preplogin";



    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info("MyFirebaseMessagingService", "onMessageReceived");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages with no notification part, such as data-only ones, end here and send no
        // broadcast.
        if (notification != null) {
            /*
             * 接收 Firebase Cloud Messaging 服務推送的訊息, 並透過 Broadcast 傳遞到主動的 Activity.
             */
            Intent intent = new Intent()
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(INTENT_EXTRAS_OUT_PARAM_FCM_NOTIFICATION_MESSAGE, notification.getBody())
                    .setAction(INTENT_ACTION_FCM_NOTIFICATION)
                    .setPackage(getPackageName()); // delivered to this app alone
            Map<String, String> data = remoteMessage.getData();
            // JSONObject.getString throws when the map has no "type" key. That exception is caught
            // below, so such a message is still broadcast, only without the type extra. An empty
            // "type" value is skipped the same way.
            JSONObject jsonObject = new JSONObject(data);
            try {
                // The type extra is added only when TextUtils.isEmpty returns false for the value.
                if(!TextUtils.isEmpty(jsonObject.getString("type"))) {
                    intent.putExtra(INTENT_EXTRAS_OUT_PARAM_FCM_NOTIFICATION_TYPE, jsonObject.getString("type"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whether or not the type lookup succeeded, so every message with a notification
            // produces exactly one broadcast.
            sendBroadcast(intent);

        }

    }

    @Override
    public void onNewToken(String token)
    {
        // AppLog writes this only in debug builds and drops it otherwise.
        AppLog.error("newtoken", token);
        super.onNewToken(token);
        // Uses the application context rather than the service itself, so the helper holds no
        // reference to this service instance.
        SharedPreferencesHelper.saveFcmDeviceToken(token, getApplicationContext());
    }


}
