/*
 * Abstract root of BaseViewModel, offering an empty, overridable onCleared hook.
 */
package com.telletro.biometric.r2fas.uap.base;

public abstract class ViewModelBase {
    protected void onCleared() {
    }
}
