/*
 * Implements SecureStore over a SecureStorage backend, storing each value as string bytes under a
 * key made of a subType plus a fixed suffix. Failed attempts are counted under -a001 and the last
 * failure time is kept under -a007. getLockStatus, getLockoutSeconds and getLockoutEndTime work
 * out lock state from these two values and from the -a008, -a009 and -a00a settings written by
 * setLockoutPolicy. Reads of keys matching pattern are cached per instance, so writes and deletes
 * must go through putValue and delete to keep the cache in step with the backend. Key operations
 * use a separate key store with the alias suffix -a00c.
 */
package com.qualevik.sdk.authenticator.store.crypto;

import android.content.Context;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.storage.SecureStore;
import com.qualevik.sdk.crypto.SecureStorage;

import java.util.HashMap;
import java.util.Map;

public class CryptoSecureStore implements SecureStore
{
   /** Keys whose values are also kept in the in-memory cache */
   String pattern = ".*-a00[1|6-a]";
   /**
    * Belongs to this instance only, so stores built separately by StoreFactory never see each
    * other's cached values.
    */
   Map<String, String> cache = new HashMap<String, String>();
   private SecureStorage backend;

   public CryptoSecureStore(SecureStorage ksImpl)
   {
      this.backend = ksImpl;
   }

   /**
    * Writes only the non-null settings and keeps earlier values otherwise; the readers fall back
    * to 3 attempts, a 30000 ms base and a 15000 ms increment.
    */
   public void setLockoutPolicy(String subType, String lockoutCount, String baseTimeOut, String delta) throws Exception
   {
      if(lockoutCount != null)
         putValue(subType +"-a008", lockoutCount);
      if(baseTimeOut != null)
         putValue(subType +"-a009", baseTimeOut);
      if(delta != null)
         putValue(subType +"-a00a", delta);
   }

   /**
    * Keeps the counter as decimal text, so an absent key starts at "1" and a non-numeric stored
    * value makes Integer.valueOf throw.
    */
   private void incrementValue(String key) throws Exception
   {
      String counter = getValue(key);
      if(counter != null)
      {
         putValue(key, String.valueOf(Integer.valueOf(counter) + 1));
      }
      else
      {
         putValue(key, "1");
      }
   }

   /**
    * The wait grows linearly with the count: with the defaults and count 3 it is 30000 + 2 * 15000
    * = 60000 ms, so the store stays locked until 60000 ms have passed since the -a007 timestamp.
    */
   private boolean isLockedOut(String subType, int count) throws Exception
   {
      String configLo = getValueOrDefault(subType + "-a009", "30000");
      String configIncrement = getValueOrDefault(subType + "-a00a", "15000");

      int lockoutTime = Integer.valueOf(configLo);
      int lockoutIncrement = Integer.valueOf(configIncrement);

      // Expects -a007 to exist whenever -a001 does; recordFailure writes both, and resetLockout
      // and setCredential delete both.
      long lastAttempt = Long.valueOf(getValue(subType + "-a007"));

      int lockoutRemaining = (lockoutTime + (count - 1) * lockoutIncrement);

      return lockoutRemaining > (System.currentTimeMillis() - lastAttempt);
   }

   private void touchTimestamp(String key) throws Exception
   {
      putValue(key, String.valueOf(System.currentTimeMillis()));
   }

   public String getKeyStoreName()
   {
      return backend.getType();
   }

   public boolean delete(String key) throws Exception
   {
      // Drops the cached copy first so a later getValue cannot return the removed value.
      if(cache.containsKey(key))
         cache.remove(key);
      return backend.remove(key);
   }
   
   public boolean exists(String key) throws Exception
   {
      // Asks only the backend, which holds every value putValue has written.
      return backend.contains(key);
   }
   
   public String getValue(String key) throws Exception
   {
      if(cache.containsKey(key))
      {
         return cache.get(key);
      }
      else if(backend.contains(key))
      {
         byte[] val = backend.read(key);

         // Decodes with the platform default charset, the same one putValue uses to encode.
         String retval = new String(val);
         if(key.matches(pattern))
            cache.put(key, retval);
         return retval;
      }
      else
         return null;
   }

   public void resetLockout(String subType) throws Exception
   {
      // Clearing the count and the timestamp returns getLockStatus to UNLOCKED and
      // getLockoutEndTime to 0.
      delete(subType + "-a001");
      delete(subType + "-a007");
   }

   public void deleteKey(Context ctx, String keyPrefix) throws Exception
   {
      // Each of these key methods opens a new key store with null settings and works on the alias
      // keyPrefix plus -a00c.
      com.qualevik.sdk.crypto.SecureStorageFactory.createSecureKeyStore(ctx, null).deleteKey(keyPrefix + "-a00c");
   }

   public void resetKeyAccess(Context ctx, String keyPrefix) throws Exception
   {
      com.qualevik.sdk.crypto.SecureStorageFactory.createSecureKeyStore(ctx, null).generateKey(keyPrefix + "-a00c", null);
   }

   public boolean keyExists(Context ctx, String keyPrefix) throws Exception
   {
      return com.qualevik.sdk.crypto.SecureStorageFactory.createSecureKeyStore(ctx, null).containsKey(keyPrefix + "-a00c");
   }

   public void putValue(String key, String value) throws Exception
   {
      // Writes the backend before the cache, so a throwing write leaves the cache unchanged.
      backend.write(key, value.getBytes());
      if(key.matches(pattern))
         cache.put(key, value);
   }

   public int getLockoutSeconds(String subType) throws Exception
   {
      String count = getValue(subType + "-a001");
      String configLo = getValueOrDefault(subType + "-a009", "30000");
      String configIncrement = getValueOrDefault(subType + "-a00a", "15000");
      if(count != null)
      {
         // Uses the same formula as isLockedOut, truncated to whole seconds: two failures with the
         // defaults give (30000 + 15000) / 1000 = 45.
         return (Integer.valueOf(configLo) + (Integer.valueOf(count) - 1) * Integer.valueOf(configIncrement)) / 1000;
      }
      return 0;
   }

   public String getValueOrDefault(String key, String defaultValue) throws Exception
   {
      String value = getValue(key);
      if(value != null)
         return value;
      else
         return defaultValue;
   }

   public void incrementCounter(String subType)
   {
      try
      {
         // Swallows any exception, such as a non-numeric stored value; setAltCredential increments
         // the same -a004 counter.
         incrementValue(subType + "-a004");
      }
      catch (Exception e)
      {
      }
   }

   public AuthenticatorInstance.LockState getLockStatus(String subType) throws Exception
   {
      String count = getValue(subType + "-a001");
      String maxAttempts = getValueOrDefault(subType + "-a008", "3");
      if(count != null)
      {
         int tries = Integer.valueOf(count);
         // Only a count strictly above the maximum is permanent: with the default of 3, the fourth
         // failure gives PERMANENT, while counts 1 to 3 are TEMPORARY only inside their wait
         // window.
         if(tries > Integer.valueOf(maxAttempts))
         {
            return AuthenticatorInstance.LockState.PERMANENT;
         }
         else if(isLockedOut(subType, tries))
         {
            return AuthenticatorInstance.LockState.TEMPORARY;
         }
         else
            return AuthenticatorInstance.LockState.UNLOCKED;
      }
      else
         return AuthenticatorInstance.LockState.UNLOCKED;
   }

   public int getTimeoutMillis(String subType) throws Exception
   {
      String timeout = getValue(subType + "-a00b");
      if(timeout != null)
         return Integer.valueOf(timeout);
      // Used when setTimeout has stored nothing under -a00b.
      return 30000;
   }

   /**
    * Returns -1 for a permanent lock, 0 when no failure is recorded, and otherwise the time in
    * epoch milliseconds when the wait ends. A first failure at time T with the defaults gives T +
    * 30000, which may already be past.
    */
   public long getLockoutEndTime(String subType) throws Exception
   {
      String count = getValue(subType + "-a001");
      String maxAttempts = getValueOrDefault(subType + "-a008", "3");
      if(count != null)
      {
         int tries = Integer.valueOf(count);
         if(tries > Integer.valueOf(maxAttempts))
         {
            return -1;
         }
         else
         {
            String configLo = getValueOrDefault(subType + "-a009", "30000");
            String configIncrement = getValueOrDefault(subType + "-a00a", "15000");

            int lockoutTime = Integer.valueOf(configLo);
            int lockoutIncrement = Integer.valueOf(configIncrement);

            long lastAttempt = Long.valueOf(getValue(subType + "-a007"));

            int lockoutWait = lockoutTime + (tries - 1) * lockoutIncrement;
            return lastAttempt + lockoutWait;
         }
      }
      else
      {
         return 0;
      }
   }

   /**
    * Increments the count and stamps the time before reading the state, so the state it returns
    * includes this failure.
    */
   public AuthenticatorInstance.LockState recordFailure(String subType) throws Exception
   {
      incrementValue(subType + "-a001");
      touchTimestamp(subType + "-a007");
      return getLockStatus(subType);
   }

   /**
    * Returns false without changes when the value equals the stored one; otherwise it increments
    * the -a003 change count, stores the value and clears the failure count and timestamp, which
    * unlocks the subType.
    */
   public boolean setCredential(String subType, String value) throws Exception
   {
      String existing = getValue(subType + "-a002");
      if(existing != null && value.equals(existing))
      {
         return false;
      }
      incrementValue(subType + "-a003");
      putValue(subType + "-a002", value);
      delete(subType + "-a001");
      delete(subType + "-a007");
      return true;
   }

   /**
    * Same duplicate check as setCredential, but it counts under -a004 and leaves the lockout state
    * untouched.
    */
   public boolean setAltCredential(String subType, String value) throws Exception
   {
      String existing = getValue(subType + "-a005");
      if(existing != null && value.equals(existing))
      {
         return false;
      }
      incrementValue(subType + "-a004");
      putValue(subType + "-a005", value);
      return true;
   }

   @Override
   public void setTimeout(String subType, String timeout) throws Exception
   {
      // A null timeout is ignored, so the previous value or the 30000 default stays in force.
      if(timeout != null)
         putValue(subType + "-a00b", timeout);
   }

}
