/*
 * Static helpers for locale codes, date formatting, a fingerprint hardware check, Base64 encoding
 * and hashing. The locale helpers map the device locale onto this class's TC/SC/EN and zh_*
 * constants. Birthday values travel as Base64 of the raw string: encodeBirthday() produces it, and
 * getformatedBirthday() decodes and reformats it. The Calendar getters use the default time zone
 * and locale.
 */
package com.telletro.biometric.r2fas.uap.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telletro.biometric.r2fas.uap.logging.AppLog;

import org.bouncycastle.jcajce.provider.digest.Keccak;
import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * <p>
 * Common utility
 * </p>
 */
public final class CommonUtil {

    /**
     * Short codes returned by getCurrentLocaleCode().
     */
    public static final String ZH_TC = "TC";
    public static final String ZH_SC = "SC";
    public static final String EN = "EN";

    /**
     * Compared against a locale's language, an underscore and its country.
     */
    public static final String LOCAL_STRING_TW = "zh_TW";
    public static final String LOCAL_STRING_SC = "zh_CN";
    public static final String LOCAL_STRING_HK = "zh_HK";


    public static final String LOCAL_STRING_MO = "zh_MO";
    public static final String LOCAL_STRING_SG = "zh_SG";

    /**
     * Script subtags from Locale.getScript(), which are only read on API 24 and later.
     */
    public static final String LOCALE_SCRIPT_SC = "Hans";
    public static final String LOCALE_SCRIPT_TC = "Hant";


    /**
     * Returns true unconditionally.
     */
    public static boolean isProdBuild() {

        return true;
    }

    /**
     * Determine if the specified string is empty or blank.
     *
     * @param value The string to be checked.
     * @return True if the string is empty or blank, otherwise false.
     */
    public static boolean isBlank(String value) {
        // trim() removes every character up to and including the space, so a string such as "\t\n"
        // counts as blank.
        return value == null || value.length() == 0 || value.trim().length() == 0;
    }

    public static int getCurrentDay() {
        Calendar c = Calendar.getInstance();
        // Day of the month, from 1 up to 31.
        return c.get(Calendar.DATE);
    }

    public static int getCurrentMonth() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based: January gives 0 and December gives 11.
        return c.get(Calendar.MONTH);
    }

    public static int getCurrentYear() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR);
    }

    /**
     * Decodes the Base64 input. Decoded text of at least 8 characters is parsed as yyyyMMdd and
     * re-emitted as dd/MM/yyyy, so a year followed by "0521" becomes "21/05/" plus the year.
     * Shorter text comes back as decoded. Null or empty input gives "". If decoding fails the
     * result is "", and if parsing fails it is the decoded text.
     */
    public static String getformatedBirthday(String birthday) {
        String birth = "";

        try {
            if (!TextUtils.isEmpty(birthday)) {

                // Decode the DOB; reformat it when it holds a full yyyyMMdd date
                byte[] msg = birthday.getBytes();
                birth = new String(Base64.decode(msg));

                if (birth.length() >= 8) {
                    DateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");
                    DateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy");
                    birth = targetFormat.format(originalFormat.parse(birth));
                }
            }
        } catch (Exception e) {
        }
        return birth;
    }

    /**
     * Builds an unpadded d/m/y string, then round-trips it through dd/MM/yyyy, which pads day and
     * month: month 3 and day 5 give "05/03/" plus the year. Month is taken as 1-based, unlike
     * getCurrentMonth(). The default lenient parsing rolls over out-of-range values, so day 32 of
     * month 1 becomes "01/02/". On ParseException the unpadded string is returned.
     */
    public static String getformatedDate(int year, int month, int day) {
        String stringDate = "";

        stringDate = day + "/" + month + "/" + year;

        DateFormat dtFormatter = new SimpleDateFormat("dd/MM/yyyy");

        try {
            stringDate = dtFormatter.format(dtFormatter.parse(day + "/" + month + "/" + year));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return stringDate;
    }


    /**
     * Any zh locale whose string contains "CN" maps to zh_CN. Every other zh locale, zh_TW and
     * zh_SG included, maps to zh_HK, and all other locales give en_US.
     */
    public static String getLocale() {
        String localeString = Locale.getDefault().toString();
        if (localeString.startsWith("zh")) {
            return localeString.contains("CN") ? LOCAL_STRING_SC : LOCAL_STRING_HK;
        } else {
            return "en_US";
        }
    }

    /**
     * Case-insensitive comparison with "ENABLE". A null param throws NullPointerException.
     */
    public static boolean isEnabled(String param) {
        return param.equalsIgnoreCase("ENABLE");
    }

    /**
     * True only on API 23 and later when there is a fingerprint service, USE_FINGERPRINT is
     * granted and hardware is detected. Enrollment is not checked, and any exception is logged and
     * gives false.
     */
    public static boolean deviceSupportFingerPrint(Context context) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) context
                        .getSystemService(Context.FINGERPRINT_SERVICE);
                if(null == fingerprintManager){
                    return false;
                }

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    return fingerprintManager.isHardwareDetected();
                }
                return false;
            }

            return false;
        } catch (Exception e) {
            AppLog.info("UserAuthAppLog", "Fingerprint module retrive failed ");
            return false;
        }
    }

    /**
     * On API 24 and later the first configured locale and its script are used; earlier releases
     * use the configuration locale with an empty script. Simplified is tested first, so zh with
     * script Hans and country HK gives "zh_HK" but still returns SC. Otherwise zh_TW, zh_HK, zh_MO
     * or Hant give TC, and anything else gives EN.
     */
    public static String getCurrentLocaleCode(Context context) {
        String currentLocale = "";
        Locale localeObj = null;
        String localeScript = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppLog.info("UserAuthAppLog", "android 7.0 or later ");
            localeObj = context.getResources().getConfiguration().getLocales().get(0);
            localeScript = localeObj.getScript();
        } else {
            AppLog.info("UserAuthAppLog", "android 7.0 or before ");
            localeObj = context.getResources().getConfiguration().locale;
        }

        currentLocale = localeObj.getLanguage() + "_" + localeObj.getCountry();
        if (currentLocale.equals(LOCAL_STRING_SC) || currentLocale.equals(LOCAL_STRING_SG) || localeScript.equals(LOCALE_SCRIPT_SC)) {
            return ZH_SC;
        } else if (currentLocale.equals(LOCAL_STRING_TW) || currentLocale.equals(LOCAL_STRING_HK)
                || currentLocale.equals(LOCAL_STRING_MO) || localeScript.equals(LOCALE_SCRIPT_TC)) {
            return ZH_TC;
        } else {
            return EN;
        }
    }


    /**
     * Keccak-512 with the original Keccak padding, which is not the same as SHA3-512. It is taken
     * over the default-charset bytes and returned as Base64 of the 64-byte digest, which is 88
     * characters.
     */
    public static String hashByKeccakDigest512(String data) {
        Keccak.Digest512 digest = new Keccak.Digest512();
        byte[] result = digest.digest(new String(data).getBytes());

        return Base64.toBase64String(result);
    }

    /**
     * Encodes the raw bytes in Base64 and applies no digest. Returns "" for empty input or
     * on failure.
     */
    public static String encodeBirthday(String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                byte[] result = data.getBytes();

                return Base64.toBase64String(result);
            }
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Hex-encodes the SHA-512 of the UTF-8 bytes as 128 lowercase characters. A null data throws
     * NullPointerException, and null is returned only when SHA-512 is unavailable.
     */
    public static String hashStringBySHA512(String data) {
        String hashedData = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            byte[] bytes = messageDigest.digest(data.getBytes(Charset.forName("UTF-8")));
            StringBuffer hexStringBuffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                // toHexString drops leading zeros, so byte 0x0a gives "a" and needs the '0' to
                // keep two digits per byte.
                if (hex.length() == 1)
                    hexStringBuffer.append('0');
                hexStringBuffer.append(hex);
            }
            hashedData = hexStringBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashedData;
    }

}
