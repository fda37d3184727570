package com.qualevik.sdk.crypto;

import android.os.Bundle;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Instances come from SecureStorageFactory.createSecureKeyStore or createNamedKeyStore. Labels
 * name keys within the store.
 */
public interface SecureKeyStore {

    String getType();

    /**
     * Indicates whether a key with the label exists.
     *
     * @param label Label of key.
     */
    boolean containsKey(String label) throws Exception;

    /**
     * Sign a token with a named key pair.
     *
     * @param label Key label.
     * @param token Token to sign.
     */
    byte[] sign(String label, byte[] token) throws Exception;

    /**
     * Encrypt a small token with a named secret key.
     */
    byte[] encrypt(String label, byte[] token) throws Exception;

    /**
     * Generate a new secret key.
     *
     * @param label    label of the new key.
     * @param features additional key features.
     */
    void generateKey(String label, Bundle features) throws Exception;
    
    /**
     * Generate a new key pair.
     *
     * @param label    label of the new key.
     * @param features additional key features.
     */
    void generateKeyPair(String label, Bundle features) throws Exception;

    /**
     * Returns a Signature for the key stored under label.
     */
    Signature getSignature(String label) throws Exception;

    /**
     * Decrypts a token produced by encrypt with the same label.
     *
     * @param label Label of key.
     * @param data  Data to decrypt.
     */
    byte[] decrypt(String label, byte[] data) throws Exception;

    /**
     * Get public key.
     *
     * @param label Label of key.
     */
    PublicKey getPublicKey(String label) throws Exception;
    
    /**
     * Removes a key. Returns whether there was one.
     *
     * @param label Label of key.
     */
    boolean deleteKey(String label) throws Exception;

    /**
     * Returns the key's attestation, or null when there is none.
     */
    String getKeyAttestation(String label) throws Exception;

}
