/*
 * Stores and retrieves app state in the app's default SharedPreferences: a JSON-encoded user
 * record, separate copies of its fidoId and account number, an encoded birthday, a device token,
 * an error code, and generic boolean, int and string values. saveUserData writes the JSON record
 * and its backup keys together. getUserData and hasUserData read the JSON and fall back to the
 * backup keys when it fails to parse. removePartialUserData reads the record and then rewrites it
 * keeping only the fidoId, while removeAllUserData deletes the record, its backups and the
 * passcode flag. Every method opens the preferences from the passed Context, so the class itself
 * holds no state.
 */
package com.telletro.biometric.r2fas.uap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

public final class SharedPreferencesHelper {
    /**
     * Key for the encoded birthday, which saveUserData writes; this class has no loader for it.
     */
    public final static String PREFERENCE_KEY_USER_BD
            = "com.telletro.biometric.r2fas.uap.bd";
    private final static String PREFERENCE_KEY_USER_DATA
            = "com.telletro.biometric.r2fas.uap.userData";
    private final static String PREFERENCE_KEY_USER_FID
            = "com.telletro.biometric.r2fas.uap.userfid";
    private final static String PREFERENCE_KEY_USER_ACCNUM
            = "com.telletro.biometric.r2fas.uap.useraccnum";
    private final static String PREFERENCE_KEY_FCM_DEVICE_TOKEN
            = "com.telletro.biometric.r2fas.uap.fcmDeviceToken";

    /**
     * Keys for lock counters and a lock timer, stored under plain names rather than the
     * package-qualified keys above.
     */
    public final static String PREF_KEY_PASSCODE_LOCK_COOUNTER = "pin_lock_counter";
    public final static String PREF_KEY_FINGEPRINT_LOCK_COOUNTER = "fingerprint_lock_counter";
    public final static String PREF_KEY_LOCK_TIMER = "pin_lock_timer";

    public final static String PREF_KEY_NAME = "default_key";
    public final static String PREF_ENC_KEY_NAME = "default_enc_key";
    public final static String PREF_ERROR_KEY = "default_error_key";
    public final static String PREF_KEY_USE_PASSCODE = "use_passcode";

    /**
     * Pairs a service key with a list of user records; ServiceDataSet holds a list of these.
     */
    private static class ServiceData {
        private String serviceKey;
        private List<UserData> userDataList;

        public String getServiceKey() {
            return serviceKey;
        }

        public List<UserData> getUserDataList() {
            return userDataList;
        }

        public void setServiceKey(String serviceKey) {
            this.serviceKey = serviceKey;
        }

        public void setUserDataList(List<UserData> userDataList) {
            this.userDataList = userDataList;
        }
    }

    private static class ServiceDataSet {
        private List<ServiceData> serviceDataSet;

        public List<ServiceData> getServiceDataSet() {
            return serviceDataSet;
        }

        public void setServiceDataSet(List<ServiceData> serviceDataSet) {
            this.serviceDataSet = serviceDataSet;
        }
    }

    /**
     * Record that saveUserData serializes as JSON under the user-data key and that getUserData and
     * hasUserData parse back.
     */
    public static class UserData {
        // Field names are part of the stored JSON format
        private String AccountNum;
        private String userDisplayName;
        private String fidoId;
        private String partialDoc;

        public String getAccountNum() {
            return AccountNum;
        }

        public String getFidoId() {
            return fidoId;
        }

        public String getPartialDoc() {
            return partialDoc;
        }

        public String getUserDisplayName() {
            return userDisplayName;
        }

        public void setAccountNum(String accountNum) {
            this.AccountNum = accountNum;
        }

        public void setFidoId(String fidoId) {
            this.fidoId = fidoId;
        }

        public void setPartialDoc(String partialDoc) {
            this.partialDoc = partialDoc;
        }

        public void setUserDisplayName(String userDisplayName) {
            this.userDisplayName = userDisplayName;
        }
    }

    /**
     * Returns null when the stored JSON is absent or blank by CommonUtil.isBlank; otherwise
     * returns a parsed or partially rebuilt record.
     */
    public static UserData getUserData(Context context) {
        final String userDataAsJsonString
            = loadString(PREFERENCE_KEY_USER_DATA, null, context);
        if (CommonUtil.isBlank(userDataAsJsonString)) {
            return null;
        }
        // Created before the try so the catch has an object to fill: if parsing throws, the
        // assignment never happens and this empty record gets fidoId and account number from the
        // backup keys, with display name and partialDoc left null. Missing backup keys yield empty
        // strings.
        UserData userData = new UserData();
        try{
            userData = JsonUtil.convertToObject(userDataAsJsonString, UserData.class);
        }catch (Exception e){
            e.printStackTrace();
            userData.setFidoId(loadString(PREFERENCE_KEY_USER_FID,"",context));
            userData.setAccountNum(loadString(PREFERENCE_KEY_USER_ACCNUM,"",context));
        }
        return userData;
    }

    /**
     * Uses the same parse-then-fallback as getUserData but answers only whether the account number
     * is non-blank; after removePartialUserData, for example, the account number is "" and this
     * returns false.
     */
    public static boolean hasUserData(Context context) {
        final String userDataAsJsonString
            = loadString(PREFERENCE_KEY_USER_DATA, null, context);
        if (CommonUtil.isBlank(userDataAsJsonString)) {
            return false;
        }
        UserData userData = new UserData();
        try{
            userData = JsonUtil.convertToObject(userDataAsJsonString, UserData.class);
        }catch (Exception e){
            e.printStackTrace();
            userData.setFidoId(loadString(PREFERENCE_KEY_USER_FID,"",context));
            userData.setAccountNum(loadString(PREFERENCE_KEY_USER_ACCNUM,"",context));
        }
        return !CommonUtil.isBlank(userData.getAccountNum());
    }

    /**
     * Reads from the same default preferences file as every other method here.
     */
    public static Boolean loadBoolean(String key, Boolean defaultValue, Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }

    public static String loadErrorCode(Context context) {
        return loadString(PREF_ERROR_KEY, "", context);
    }

    public static String loadFcmDeviceToken(Context context) {
        return loadString(PREFERENCE_KEY_FCM_DEVICE_TOKEN, "", context);
    }

    public static int loadInt(String key, int defaultValue, Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent; the user-data readers pass null, so both
     * absence and blank text are caught by isBlank.
     */
    public static String loadString(String key, String defaultValue, Context context){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Removes the JSON record, both backup keys and the passcode flag through one editor; the
     * birthday, device token and error code stay.
     */
    public static void removeAllUserData(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PREFERENCE_KEY_USER_DATA);
        editor.remove(PREFERENCE_KEY_USER_FID);
        editor.remove(PREFERENCE_KEY_USER_ACCNUM);

        editor.remove(SharedPreferencesHelper.PREF_KEY_USE_PASSCODE);

        editor.apply();
        editor.commit();
    }

    public static void removeErrorCode(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PREF_ERROR_KEY);

        editor.apply();
        editor.commit();
    }

    /**
     * Blanks the account number, display name and partialDoc while keeping fidoId, by rewriting
     * every user key through saveUserData; does nothing when no record is stored.
     */
    public static void removePartialUserData(Context context) {
        UserData userData = getUserData(context);

        if (userData != null) {
                // The empty birthday argument also overwrites the birthday key with CommonUtil's
                // encoding of an empty string.
                saveUserData("",
                        userData.getFidoId(),
                        "",
                        "",
                        "",
                        context);
        }
    }

    /**
     * apply() writes to disk in the background, but later reads in this process see the new value
     * at once.
     */
    public static void saveBoolean(String key, boolean value, Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveErrorCode(String errorCode, Context context) {
        saveString(PREF_ERROR_KEY, errorCode, context);
    }

    public static void saveFcmDeviceToken(String token, Context context) {
        saveString(PREFERENCE_KEY_FCM_DEVICE_TOKEN, token, context);
    }

    public static void saveInt(String key, int value, Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        editor.commit();
    }

    /**
     * Private, so outside code writes strings only through the typed wrappers and saveUserData.
     */
    private static void saveString(String key, String value, Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Writes four keys one after another, each through its own editor and apply(), so they do not
     * form one atomic edit.
     */
    public static void saveUserData(String accountNum,
                                    String fidoId,
                                    String userDisplayName,
                                    String partialDoc,
                                    String userbd,
                                    Context context){
        UserData userData = new UserData();
        userData.setAccountNum(accountNum);
        userData.setUserDisplayName(userDisplayName);
        userData.setFidoId(fidoId);
        userData.setPartialDoc(partialDoc);
        // getUserData reads this JSON copy first; the fid and accnum copies below are its fallback
        // when the JSON cannot be parsed.
        saveString(PREFERENCE_KEY_USER_DATA,JsonUtil.convertFromObject(userData), context);
        saveString(PREFERENCE_KEY_USER_FID,fidoId, context);
        saveString(PREFERENCE_KEY_USER_ACCNUM,accountNum, context);
        // The birthday is stored only in encoded form under its own key and is not part of the
        // JSON record.
        saveString(PREFERENCE_KEY_USER_BD,
                CommonUtil.encodeBirthday(userbd), context);
    }
}
