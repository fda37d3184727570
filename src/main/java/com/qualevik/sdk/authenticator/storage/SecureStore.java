/*
 * Contract for a string key-value store that also tracks, per subType, failed attempts, lockout
 * timing, credentials and timeouts, and that manages keys named from a prefix through a Context.
 * Every method except incrementCounter and getKeyStoreName declares Exception, so callers must
 * handle storage failures. StoreFactory hands out CryptoSecureStore instances of it.
 */
package com.qualevik.sdk.authenticator.storage;

import android.content.Context;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;

public interface SecureStore
{

   public void setLockoutPolicy(String subType, String lockoutCount, String baseTimeOut, String delta) throws Exception;

   public boolean delete(String name) throws Exception;
   
   public boolean exists(String name) throws Exception;
   
   public String getValue(String name) throws Exception;
   
   public String getValueOrDefault(String name, String defaultValue) throws Exception;
   
   public void putValue(String name, String value) throws Exception;
   
   public void incrementCounter(String subType);
   
   /**
    * CryptoSecureStore answers with UNLOCKED, TEMPORARY or PERMANENT from its stored failure count
    * and last-failure time.
    */
   public AuthenticatorInstance.LockState getLockStatus(String subType) throws Exception;
   
   public int getLockoutSeconds(String subType) throws Exception;
   
   public String getKeyStoreName();
   
   public void resetLockout(String name) throws Exception;
   
   public void deleteKey(Context context, String keyPrefix) throws Exception;
   
   public void resetKeyAccess(Context context, String keyPrefix) throws Exception;
   
   public boolean keyExists(Context context, String keyPrefix) throws Exception;
   
   /**
    * In CryptoSecureStore, -1 means a permanent lock and 0 means no failure is recorded.
    */
   public long getLockoutEndTime(String subType) throws Exception;
   
   public int getTimeoutMillis(String subType) throws Exception;
   
   /**
    * In CryptoSecureStore the returned state already counts the failure being recorded.
    */
   public AuthenticatorInstance.LockState recordFailure(String subType) throws Exception;

   /**
    * CryptoSecureStore returns false and changes nothing when the value equals the stored one.
    */
   public boolean setCredential(String subType, String value) throws Exception;

   public boolean setAltCredential(String subType, String value) throws Exception;

   public void setTimeout(String subType, String value) throws Exception;
   
}
