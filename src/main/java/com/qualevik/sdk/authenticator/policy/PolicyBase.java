/*
 * Public subclass of BaseCaptureController with no members of its own; BasePolicy extends it.
 */
package com.qualevik.sdk.authenticator.policy;

import com.qualevik.sdk.authenticator.core.BaseCaptureController;

public class PolicyBase extends BaseCaptureController
{
}
