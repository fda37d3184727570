/*
 * Empty type passed to onChooseBackupAuthenticator, carrying no data at all.
 */
package com.qualevik.fido.client.sdk.core;

public class BackupAuthenticatorInfo {
}
