/*
 * Re-enrolment controller on simple capture behaviour that adds registration tracking to the
 * inherited setup in initialize.
 */
package com.qualevik.sdk.authenticator.policy;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.core.ReenrolController;
import com.qualevik.sdk.authenticator.core.SimpleCaptureController;
import com.qualevik.sdk.authenticator.registration.Registration;

public class ExtendedPolicy extends SimpleCaptureController implements ReenrolController
{

   /**
    * Initialise with Registration tracking
    */
   @Override
   public void initialize(Context ctx, Bundle config)
   {
      super.initialize(ctx, config);
      // The Registrar is created and attached here but not kept, and its attach method has an
      // empty body.
      Registrar registration = new Registrar();
      registration.attach(this);
      // Hands the context and this controller to a new Registration, whose reference is not
      // stored.
      new Registration(ctx, this);
   }
}
