/*
 * Combines PolicyBase capture behaviour with VerifyReenrolController, adding no members.
 */
package com.qualevik.sdk.authenticator.policy;

import com.qualevik.sdk.authenticator.core.VerifyReenrolController;

public class BasePolicy extends PolicyBase implements VerifyReenrolController
{
}
