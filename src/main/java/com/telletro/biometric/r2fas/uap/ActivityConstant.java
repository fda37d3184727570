package com.telletro.biometric.r2fas.uap;

/**
 * Marks the screens of the registration and login chains; they share the result conventions
 * (3 = cancelled, 10010 = error message, 10020 = error with exception).
 */
public interface ActivityConstant {
}
