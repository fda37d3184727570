package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * A default SDK screen started from the host's activity, whose result the host hands back.
 */
public interface IFidoSdkUI {

	void setActivity(Activity activity);

	void setRequestCode(int requestCode);

	void processActivityResult(int requestCode, int resultCode, Intent data);
}
