/*
 * Base for SDK activities that close themselves when a CancelSdkUi event arrives through
 * BroadcastSender. The listener is registered in onCreate and unregistered in onDestroy, so it is
 * active from creation to destruction.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.sdk.authenticator.loader.BroadcastSender;
import com.qualevik.sdk.authenticator.loader.EventReceiver;

public abstract class BaseUIActivity extends AppCompatActivity {

	public static final String EVENT_CANCEL_SDK_UI = "CancelSdkUi";

	private final EventReceiver cancelListener = new EventReceiver() {
		@Override
		public void onEvent(String eventType, Bundle params) {
			if (eventType.equals(EVENT_CANCEL_SDK_UI)) {
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	  	BroadcastSender sender = BroadcastSender.getInstance(this);
    	sender.register(this.cancelListener);
	}

	@Override
	protected void onDestroy() {
    	BroadcastSender sender = BroadcastSender.getInstance(this);
    	// This is the same listener instance that onCreate registered, because the field is final.
    	sender.unregister(this.cancelListener);
		super.onDestroy();
	}

	
}
