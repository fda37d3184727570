package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;


import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.core.ControllerIdentity;

/**
 * Wraps one authenticator for the paged UI and hands out either a controller or a fragment for it,
 * never both. The first one created is recorded in instanceStore under the AAID with its UI mode,
 * and later calls restore that same instance.
 */
public abstract class PagedUIAuthenticator
{
   /**
    * The authenticator descriptor.
    */
   Authenticator authenticator;

   /**
    * The authenticator arguments, passed on when fragments and controllers are created.
    */
   Bundle arguments;

   /**
    * The event listener, passed on when fragments and controllers are created.
    */
   AuthenticatorInstance.AuthEventListener listener;

   /**
    * The saved authenticator instance identifiers.
    */
   ados.auth.AuthenticatorSet instanceStore;

   /**
    * Any authenticator set related with the current authenticator.
    */
   AuthenticatorSet authenticatorSet;

   /**
    * The authenticator instance.
    */
   AuthenticatorInstance sdk;

   /**
    * Creates a {@code PagedUIAuthenticator} instance.
    *
    * @param authenticator        The authenticator that this wrapper represents.
    * @param sdk                  The authenticator SDK instance. Used to create Fragments and Controllers.
    * @param arguments            The authenticator arguments.
    * @param listener             The event listener.
    * @param instanceIds          The authenticator instance identifiers.
    * @param authenticatorAaidSet The associated authenticators.
    */
   public PagedUIAuthenticator(Authenticator authenticator, AuthenticatorInstance sdk, Bundle arguments,
                         AuthenticatorInstance.AuthEventListener listener, ados.auth.AuthenticatorSet instanceIds,
                         String[] authenticatorAaidSet) {

      this.authenticator = authenticator;
      this.sdk = sdk;
      this.arguments = arguments;
      this.listener = listener;
      this.instanceStore = instanceIds;
      this.authenticatorSet = new AuthenticatorSet(authenticatorAaidSet);
   }

   /**
    * Gets the authenticator descriptor.
    *
    * @return The authenticator descriptor representing this authenticator.
    */
   public AuthenticatorDescriptor getAuthenticatorInfo() {

      return new AuthenticatorDescriptor(authenticator);
   }

   /**
    * Gets the set of authenticators associated with this authenticator.
    *
    * @return Any authenticators with which this authenticator may be associated.
    */
   public AuthenticatorSet getAuthenticatorSet() {

      return authenticatorSet;
   }

   /**
    * Gets the controller of this authenticator.
    *
    * @return A fresh or restored capture controller, or null if the saved instance is used as a fragment.
    * @throws Exception If the controller cannot be created.
    */
   public CaptureController getController()
      throws Exception {

      // The store is keyed by AAID, so two wrappers with the same AAID share one saved instance.
      String instanceId = instanceStore.getValueFor(authenticator.getAaid());

      CaptureController controller;

      if (instanceId == null) {
         controller = getFreshController();

         // Only a controller that implements ControllerIdentity is recorded. Any other kind is
         // created afresh on every call.
         if (controller instanceof ControllerIdentity) {
            instanceStore.putEntry(authenticator.getAaid(),
               controller.getInstanceId(), ados.auth.AuthenticatorSet.UiMode.CONTROLLER);
         }

         return controller;
      }

      // Any UI mode other than FRAGMENT, including none, restores the controller from the saved
      // id.
      if (instanceStore.getUiMode(authenticator.getAaid()) != ados.auth.AuthenticatorSet.UiMode.FRAGMENT) {
         return getControllerWithInstanceId(instanceId);
      }

      return null;
   }

   /**
    * Gets the index position of this authenticator in its set.
    *
    * @return The authenticator index, or -1 if it is not found.
    */
   public int getFactorIndex()
   {
      // Matching is by AAID only and the first match wins. The result is -1 when there is no set
      // or the AAID is absent.
      int factorIndex = -1;

      if (authenticatorSet != null) {
         for (int index = 0; index < authenticatorSet.getNumberOfFactors(); index++) {
            AuthenticatorDescriptor descriptor = authenticatorSet.getAuthenticatorInfo(index);

            if (descriptor.getAaid().equals(authenticator.getAaid())) {
               factorIndex = index;
               break;
            }
         }
      }

      return factorIndex;
   }

   /**
    * Gets the fragment associated with this authenticator.
    *
    * @return A fresh or restored fragment, or null if the saved instance is used as a controller.
    * @throws Exception If the fragment cannot be created.
    */
   public Fragment getFragment()
      throws Exception {

      String instanceId = instanceStore.getValueFor(authenticator.getAaid());

      Fragment fragment;

      if (instanceId == null) {
         fragment = getFreshFragment();

         // As in getController, a fragment that does not implement ControllerIdentity is not
         // recorded and is rebuilt each time.
         if (fragment instanceof ControllerIdentity) {
            instanceStore.putEntry(authenticator.getAaid(),
               ((ControllerIdentity) fragment).getInstanceId(), ados.auth.AuthenticatorSet.UiMode.FRAGMENT);
         }

         return fragment;
      }

      // Mirrors getController: a CONTROLLER entry blocks the fragment and yields null.
      if (instanceStore.getUiMode(authenticator.getAaid()) != ados.auth.AuthenticatorSet.UiMode.CONTROLLER) {
         return getFragmentWithInstanceId(instanceId);
      }

      return null;
   }

   /**
    * Gets the metadata of the authenticator.
    *
    * @return The metadata record of this authenticator.
    */
   public Authenticator getMetadata() {
      return authenticator;
   }

   /**
    * Creates a new capture controller.
    *
    * @return The capture controller instance.
    * @throws Exception If the controller cannot be created.
    */
   protected abstract CaptureController getFreshController()
      throws Exception;

   /**
    * Creates a new authenticator fragment.
    *
    * @return The fragment instance.
    * @throws Exception If the fragment cannot be created.
    */
   protected abstract Fragment getFreshFragment()
      throws Exception;

   /**
    * Gets a restored capture controller from a previous invocation.
    *
    * @param instanceId The authenticator instance to recreate.
    * @return A capture controller instance representing the previously created object.
    * @throws Exception If the controller cannot be restored.
    */
   protected abstract CaptureController getControllerWithInstanceId(String instanceId)
      throws Exception;

   /**
    * Gets a restored fragment instance from a previous invocation.
    *
    * @param instanceId The fragment to recreate.
    * @return A fragment instance representing the previously created object.
    * @throws Exception If the fragment cannot be restored.
    */
   protected abstract Fragment getFragmentWithInstanceId(String instanceId)
      throws Exception;
}
