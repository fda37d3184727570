package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Transaction;

import java.io.FileOutputStream;

/**
 * Displays transaction content in {@link DisplayTransactionActivity} and reports the user's decision
 * to the supplied callback.
 */
public class TransactionDisplayer 
    extends AbstractFidoSdkUI 
    implements IDisplayTransaction {
    
    // Defines the transaction file name for storing transaction data while it's being displayed.
    public static final String TX_FILENAME = "txc.dat";    

    private Gson serializer = new Gson();

    Transaction transaction;
    IDisplayTransactionCallback callback;
    
    public TransactionDisplayer(Activity activity, int requestCode) {
        super(activity, requestCode);
    }    
    
    /**
     * Displays the transaction content.
     * @param transaction the structure containing the transaction data to be displayed.
     * @param callback callback that should be invoked when the transaction has finished being displayed.
     */    
    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
			
        // When not initialised, the call returns without invoking the callback, so the caller gets
        // no result.
        if (!isInitialised()) {
            return;
        }

        //
        // Store the transaction data before we invoke the transaction display activity.  The transaction display activity
        // will then fetch this transaction data from store.
        //
        if (!storeTransaction(transaction, callback)) {
            return;
        }            

        // The file must be written before launch because DisplayTransactionActivity reads and
        // deletes it in onCreate.
        Intent intent = new Intent(getActivity(), DisplayTransactionActivity.class);
        getActivity().startActivityForResult(intent, getRequestCode());

        // The pending state is set after launch. The result arrives later through
        // processActivityResult, which ignores results while callback is null.
        this.callback = callback;
        this.transaction = transaction;
    }

    /**
     * Processes the result from the Intent that was launched to display the transaction content.
     * @param requestCode request code originally supplied to startActivityForResult().
     * @param resultCode  returned result code from the activity.
     * @param data Intent, which can return result data to the caller.
     */      
    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        
        // A null callback means no display is pending, so stray or repeated results are dropped.
        if (callback == null) {
            return;
        }

        if (requestCode == getRequestCode()) {
        	
            //
            // Delete tx data from storage.
            //
            SdkContext.getInstance().getContext().deleteFile(TX_FILENAME);

            // A result code other than OK or CANCELED invokes no callback, but the pending state
            // below is still cleared.
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    callback.onDisplayTransactionComplete(transaction);
                }
                break;

                case Activity.RESULT_CANCELED: {
                    callback.onDisplayTransactionComplete(null);
                }
                break;
            }

            // Cleared so the same callback is never invoked twice.
            callback = null;
            transaction = null;
        }
    }    	

    private boolean storeTransaction(Transaction transaction, IDisplayTransactionCallback callback) { 
        
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE overwrites any file left over from an earlier display.
            fos = SdkContext.getInstance().getContext().openFileOutput(TX_FILENAME, Context.MODE_PRIVATE);
            fos.write(serializer.toJson(transaction).getBytes());
        } catch (Throwable e) {
            Log.e("SampleRpApp", "Failed to store transaction data", e);
            // On failure the callback is told here and displayTransaction returns before
            // launching, so no activity result follows.
            callback.onDisplayTransactionFailed("Failed to store transaction data");
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                    Log.e("SampleRpApp", "Failed to store transaction data", e);
                    callback.onDisplayTransactionFailed("Failed to store transaction data");
                    return false;
                }
            }
        }
        
        return true;
    }
}
