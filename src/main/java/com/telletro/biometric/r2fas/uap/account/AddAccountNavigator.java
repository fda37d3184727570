/*
 * Callbacks the add-account presenter uses to navigate or report errors.
 */
package com.telletro.biometric.r2fas.uap.account;

public interface AddAccountNavigator {

    void goBack();

    void navigateToConfirmation();

    void showError(Exception e);

    void clearError();
}
