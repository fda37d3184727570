/*
 * Builds SecureStore instances over SecureStorage from SecureStorageFactory and keeps one lazily
 * created default store, which records each user's key store type under userId plus -a006.
 * registerUserKey must run before getUserStore for that user to get their own store type;
 * otherwise the lookup yields null and the "Software" order is used. Separate helpers keep
 * category-prefixed string entries in the default SharedPreferences as "category.key".
 */
package com.qualevik.sdk.authenticator.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualevik.sdk.authenticator.store.crypto.CryptoSecureStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.CryptoStateException;

public class StoreFactory
{

   /**
    * Shared default store, created by the first getDefaultStore call and returned by every later
    * one.
    */
   private static SecureStore instance = null;
   
   private static SecureStore createStore(Context ctx, String storeType, boolean useSpecifiedKeyStore) throws CryptoStateException
   {
      // A null type falls back to the "Software" key store order, and the flag is put into the
      // bundle only when true, so false leaves it absent rather than set to false.
      String keyStoreOrder = storeType == null ? "Software" : storeType;
      Bundle initInfo = new Bundle();
      initInfo.putString("keyStoreOrder", keyStoreOrder);
      if (useSpecifiedKeyStore)
         initInfo.putBoolean("useSpecifiedKeyStore", true);

      return buildStore(ctx, initInfo);
   }
   
   
   /**
    * Removes "category.key" for each given key, and a null array still commits an empty edit;
    * apply writes in the background.
    */
   public static void removeEntries(Context ctx, String category, String[] entryKeys)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor edit = prefs.edit();
      if(entryKeys != null)
         for(String key : entryKeys)
         {
            edit.remove(category + "." + key);
         }
      edit.apply();
   }

   public static Bundle getEntries(Context ctx, String category)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      Bundle retval = new Bundle();
      for(String key : prefs.getAll().keySet())
      {
         if(key.startsWith(category + "."))
         {
            // Strips the "category." prefix, so with category "auth" the stored key "auth.mode"
            // comes back as "mode", while "author.x" is skipped because the dot is part of the
            // match.
            retval.putString(key.substring(category.length() + 1), prefs.getString(key, ""));
         }
      }

      return retval;
   }

   public static SecureStore getDefaultStore(Context ctx) throws CryptoStateException
   {
      // The context is used only on the first call, and later calls return the same store whatever
      // context they pass.
      if (instance == null)
         instance = createStore(ctx, null, true);
      return instance;
   }

   public static SecureStore getUserStore(Context ctx, String userId) throws Exception
   {
      // Each call builds a new store, so cached values are not shared between calls for the same
      // user.
      return createStore(ctx, getUserKeyValue(ctx, userId), true);
   }

   public static String getUserKeyValue(Context ctx, String userId) throws Exception
   {
      String keyId = userId + "-a006";
      SecureStore defaultStore = getDefaultStore(ctx);
      // Returns null when registerUserKey has not run for this user, which makes createStore use
      // "Software".
      return defaultStore.getValue(keyId);
   }
   
   public static SecureStore buildStore(Context ctx, Bundle initInfo) throws CryptoStateException
   {
      SecureStorage ksImpl = SecureStorageFactory.createSecureStorage(ctx, initInfo);
      // CryptoSecureStore wraps the backend, and a CryptoStateException from SecureStorageFactory
      // reaches the caller.
      return new CryptoSecureStore(ksImpl);
   }

   public static void removeAll(Context ctx, String categoryName)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor edit = prefs.edit();
      for(String key : prefs.getAll().keySet())
      {
         // The dot in the prefix keeps sibling categories with longer names, such as "author"
         // beside "auth", from being removed.
         if(key.startsWith(categoryName + "."))
            edit.remove(key);
      }
      edit.apply();
   }

   public static void putEntries(Context ctx, String category, Bundle entries)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor edit = prefs.edit();
      if(entries != null)
         for(String key : entries.keySet())
         {
            // Values of any type are stored as their String.valueOf text, so a null value becomes
            // "null" and getEntries only ever returns strings.
            edit.putString(category + "." + key, String.valueOf(entries.get(key)));
         }
      edit.apply();
   }

   public static void registerUserKey(Context ctx, String userId, String storeType) throws Exception
   {
      // Builds a store without the specified-key-store flag to learn which type the factory picks,
      // then saves that type in the default store so getUserStore can rebuild it with the flag
      // set.
      String keyStoreName = createStore(ctx, storeType, false).getKeyStoreName();
      getDefaultStore(ctx).putValue(userId + "-a006", keyStoreName);
   }

}
