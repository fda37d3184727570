/*
 * Offers a no-argument constructor and an attach hook that takes any CaptureController and is
 * visible only inside this package.
 */
package com.qualevik.sdk.authenticator.policy;

import com.qualevik.sdk.authenticator.core.CaptureController;

public class Registrar
{
   public Registrar()
   {
   }

   /**
    * Does nothing.
    * @param proc
    */
   void attach(CaptureController proc)
   {
   }

}
