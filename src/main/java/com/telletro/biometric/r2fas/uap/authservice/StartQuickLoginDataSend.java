package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for startQuickLogin: the same fields as startLogin's.
 */
public class StartQuickLoginDataSend extends StartLoginDataSend {
}
