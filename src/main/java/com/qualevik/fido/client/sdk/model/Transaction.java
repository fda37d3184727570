/*
 * One transaction to confirm: content type, base64url content, optional PNG characteristics.
 */
package com.qualevik.fido.client.sdk.model;

public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
