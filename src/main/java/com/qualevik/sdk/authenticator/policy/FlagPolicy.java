/*
 * Verification controller on simple capture behaviour; its constructor is empty and its initialize
 * override only runs the inherited SimpleCaptureController setup.
 */
package com.qualevik.sdk.authenticator.policy;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.core.SimpleCaptureController;
import com.qualevik.sdk.authenticator.core.VerifyController;

public class FlagPolicy extends SimpleCaptureController implements VerifyController
{
   public FlagPolicy()
   {
   }

   @Override
   public void initialize(Context ctx, Bundle config)
   {
      super.initialize(ctx, config);
   }
}
