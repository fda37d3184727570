package com.telletro.biometric.r2fas.uap.base;

/**
 * Base view model holding a navigator.
 *
 * @param <N> the navigator type
 */
public abstract class BaseViewModel<N> extends ViewModelBase {
    /**
     * Null until setNavigator is called. getNavigator returns the last value set, null included.
     */
    private N mNavigator;

    /**
     * Gets navigator.
     *
     * @return the navigator
     */
    public N getNavigator() {
        return mNavigator;
    }

    /**
     * Sets navigator.
     *
     * @param navigator the navigator
     */
    public void setNavigator(N navigator) {
        this.mNavigator = navigator;
    }
}
