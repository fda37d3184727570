/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.qualevik.fido.client.sdk.reg;

public interface RegistrationCallback {
}
