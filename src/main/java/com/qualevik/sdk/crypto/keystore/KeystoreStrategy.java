package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;

/**
 * Builds a signer and verifier pair; isSupported reports whether this device can use them.
 */
public interface KeystoreStrategy {

    boolean isSupported();

    SecureKeyStore createSigner(Context context, Bundle options) throws Exception;

    SecureStorage createVerifier(Context context, Bundle options) throws Exception;

}
