package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;


import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * Registration variant that passes registrationId to every controller and fragment the SDK
 * creates.
 */
public class RegistrationPagedUIAuthenticator extends PagedUIAuthenticator
{
   /**
    * The registration identifier.
    */
   String registrationId;

   /**
    * Creates a {@code RegistrationPagedUIAuthenticator} instance.
    *
    * @param authenticator        The authenticator that this wrapper represents.
    * @param sdk                  The authenticator SDK instance. Used to create Fragments and Controllers.
    * @param arguments            The authenticator arguments.
    * @param listener             The event listener.
    * @param instanceIds          The authenticator instance identifiers.
    * @param authenticatorAaidSet The associated authenticators.
    * @param registrationId       The registration identifier.
    */
   public RegistrationPagedUIAuthenticator(Authenticator authenticator, AuthenticatorInstance sdk, Bundle arguments,
                                     AuthenticatorInstance.AuthEventListener listener, ados.auth.AuthenticatorSet instanceIds,
                                     String[] authenticatorAaidSet, String registrationId) {

      super(authenticator, sdk, arguments, listener, instanceIds, authenticatorAaidSet);
      this.registrationId = registrationId;
   }

   @Override
   protected CaptureController getControllerWithInstanceId(String instanceId)
      throws Exception {
      // Restored controllers come from the SDK's active instance lookup by id, not from sdk, so
      // the id must still be active.
      return AuthenticatorInstance.InstanceHelper.getActiveController(instanceId);
   }

   @Override
   protected Fragment getFragmentWithInstanceId(String instanceId)
      throws Exception {
      // A restored fragment is a reenrol fragment, while a fresh one is a verify fragment. The
      // saved instance id tells the SDK which instance to reopen.
      return sdk.createReenrolFragment(instanceId, registrationId, arguments, listener);
   }

   @Override
   protected CaptureController getFreshController() throws Exception {
      return sdk.createRegistrationController(registrationId, arguments, listener);
   }

   @Override
   protected Fragment getFreshFragment()
      throws Exception {
      return sdk.createVerifyFragment(registrationId, arguments, listener);
   }
}
