/*
 * Encrypts each input with a new BlockCipher under the key a new KeyVault returns for the stored
 * context, so every apply call fetches the key again and passes on any exception.
 */
package com.qualevik.sdk.crypto.local;

import android.content.Context;

import com.qualevik.sdk.crypto.LocalCipher;
import com.qualevik.sdk.crypto.cipher.BlockCipher;
import com.qualevik.sdk.crypto.cipher.KeyVault;

/**
 * Encrypts data with the SDK's storage key.
 */
public class LocalKeyWrapper implements LocalCipher {

    private final Context context;

    public LocalKeyWrapper(Context context) {
        this.context = context;
    }

    @Override
    public byte[] apply(byte[] data) throws Exception {
        return new BlockCipher().encrypt(data, new KeyVault().getKey(context));
    }
}
