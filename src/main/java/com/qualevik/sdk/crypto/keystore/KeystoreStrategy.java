package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;

/**
 * Builds a key store and storage pair; isSupported reports whether this device can use them.
 */
public interface KeystoreStrategy {

    boolean isSupported();

    SecureKeyStore createKeyStore(Context context, Bundle options) throws Exception;

    SecureStorage createStorage(Context context, Bundle options) throws Exception;

}
