/*
 * Enrolment controller built on SimpleCaptureController, adding no members to the inherited
 * capture behaviour.
 */
package com.qualevik.sdk.authenticator.policy;

import com.qualevik.sdk.authenticator.core.EnrolController;
import com.qualevik.sdk.authenticator.core.SimpleCaptureController;

public class DefaultPolicy extends SimpleCaptureController implements EnrolController
{
}
