/*
 * Authentication controller on simple capture behaviour whose initialize reads two length settings
 * and a comma-separated weak-code list from its extensions. The weakCodes list is static, so every
 * instance shares it.
 */
package com.qualevik.sdk.authenticator.policy;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.core.AuthController;
import com.qualevik.sdk.authenticator.core.SimpleCaptureController;

import java.util.ArrayList;
import java.util.List;

public class WeakCodePolicy extends SimpleCaptureController implements AuthController
{
   private static final List<Long> weakCodes = new ArrayList<Long>();

   /**
    * Parses a comma-separated list of numbers from the extensions, skipping
    * entries that are not numbers. Returns the given list if the key is absent.
    */
   private List<Long> loadLongList(String key, List<Long> list)
   {
      Bundle ext = getExtensions();
      if (ext != null)
      {
         String longs = ext.getString(key);
         if (longs != null)
         {
            // A present key replaces the passed list with a new one and leaves the argument
            // untouched; an empty string splits into one unparseable entry and so gives an empty
            // list.
            list = new ArrayList<Long>();
            for (String l : longs.split(","))
            {
               try
               {
                  // Long.valueOf does not trim whitespace, so "1111, 2222" keeps 1111 and drops "
                  // 2222".
                  list.add(Long.valueOf(l));
               }
               catch (Exception e)
               {
               }
            }
         }
      }
      return list;
   }

   @Override
   public void initialize(Context ctx, Bundle config)
   {
      // Runs the parent setup before any extension lookups.
      super.initialize(ctx, config);
      int minLength = getExtensionInt("length.min", 4);
      int maxLength = getExtensionInt("length.max", 10);
      loadLongList("weakcodes", weakCodes);
   }

}
