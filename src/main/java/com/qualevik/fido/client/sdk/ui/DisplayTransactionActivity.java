/*
 * Shows a transaction for the user to confirm or reject. The transaction does not travel in the
 * Intent: TransactionDisplayer writes it as JSON to the private file TX_FILENAME before starting
 * this activity, and loadTransaction reads, deletes and decodes it. Content is shown as text or as
 * a PNG bitmap. OK finishes with RESULT_OK; Cancel, an unreadable file or invalid content finish
 * with RESULT_CANCELED, which TransactionDisplayer passes on as a callback with the transaction or
 * with null.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.fidosdklib.R;

import java.io.FileInputStream;

public class DisplayTransactionActivity extends BaseUIActivity {

	private Transaction transaction;
	private Gson serializer = new Gson();
	
	@Override
	public void onBackPressed() {

		// Back press is ignored.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_transaction);
		
		// Together with the empty onBackPressed, this leaves the two buttons as the only way a
		// user can end the activity.
		setFinishOnTouchOutside(false);

		// On a read failure the activity finishes before any view is bound, so the buttons are
		// never wired.
		if (!loadTransaction()) {
			Log.e("FidoSdk", "Transaction read error");
			finishCancelled();
			return;				
		}
		
        TextView textViewTransaction = findViewById(R.id.textView_transaction);
        ImageView imageViewTransaction = findViewById(R.id.imageView_transaction);
        
        TransactionContent content = TransactionUtils.getTransactionContent(transaction);
        
        if (content.isValid()) {
            
        	switch (content.getType()) {
				case Text: {
					imageViewTransaction.setVisibility(View.GONE);
                    textViewTransaction.setVisibility(View.VISIBLE);
					textViewTransaction.setText(content.getText());
				}
				break;

				case PngImage: {
					textViewTransaction.setVisibility(View.GONE);
                    imageViewTransaction.setVisibility(View.VISIBLE);
					imageViewTransaction.setImageBitmap(content.getImage());
				}
				break;

				// Other content types leave both views in their layout state but still get working
				// OK and Cancel buttons.
				default:

					break;
        	}
        
			Button cancelButton = findViewById(R.id.transaction_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishCancelled();
				}
			});

			Button okButton = findViewById(R.id.transaction_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishConfirmed();
				}
			});
        } else {
			Log.e("FidoSdk", "Transaction content error: " + content.getErrorMessage());
			finishCancelled();
        }
	}

	/**
	 * Returns false on any read error. The finally block deletes the file whether or not the read
	 * succeeded, so a later launch finds no data. A failure while closing also returns false,
	 * overriding a successful read.
	 */
	private boolean loadTransaction() {
		
		byte[] bytes = null;

		FileInputStream fis = null;
		
		try {
			fis = SdkContext.getInstance().getContext().openFileInput(TransactionDisplayer.TX_FILENAME);
			bytes = new byte[fis.available()];
			fis.read(bytes);
		} catch (Throwable t) {
            Log.e("SampleRpApp", "Failed to read transaction data", t);
            return false;
		} finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                    Log.e("SampleRpApp", "Failed to read transaction data", t);
                    return false;
                }
            }
            // Delete tx data from storage.
            SdkContext.getInstance().getContext().deleteFile(TransactionDisplayer.TX_FILENAME);
		}
		
		// Decoded with the default charset, the same one getBytes() uses when TransactionDisplayer
		// writes the file.
		String json = new String(bytes);
		transaction = serializer.fromJson(json, Transaction.class);
		return true;
	}

	private void finishConfirmed() {

		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();		
	}

	private void finishCancelled() {

		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);
		finish();		
	}
}
