/*
 * Checked exception type with no state or constructors of its own.
 */
package com.qualevik.sdk.authenticator.errors;

public class AuthenticatorException extends Exception {
}
