/*
 * Describes a failure as a numeric code and a text message, with separate optional FIDO fields for
 * a code and message passed on from elsewhere. The predefined failures are public static instances
 * built through the two-argument constructor. toString joins code and message, so
 * SDK_NOT_INITIALIZE prints as "Code: 160 Message: SDK not initialize". Inside this package the
 * simple name Error refers to this class rather than java.lang.Error, so code here that means the
 * JVM type must write its full name.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.io.Serializable;

public class Error implements Serializable {

	/**
	 * Zero when the no-argument constructor is used. The predefined instances use values in the
	 * 100s, 160, 200, 300 and the 800s.
	 */
	private int code;
	private String message;

	/**
	 * Codes 800 to 821 are spread over these constants with gaps: no constant here uses 803, 804
	 * or 806. A new code must be checked against every constant in the class, not just this block.
	 */
	public static Error USER_NOT_YET_REGISTER = new Error(800,
			"No user registered");
	public static Error SDK_NOT_INITIALIZE = new Error(160,
			"SDK not initialize");
	public static Error DEVICE_TOKEN_NOT_PROVIDED = new Error(801,
			"The device token must be provided");
	public static Error SERVER_RESPONSE_NOT_FOUND = new Error(802,
			"No valid response from server");
	public static Error FINGERPRINT_NOT_FOUND = new Error(805,
			"No fingerprint enrolled");
	public static Error AUTHENTICATOR_NOT_FOUND = new Error(807,
			"No authenticator found");
	public static Error FINGERPRINT_CHANGED = new Error(808,
			"FingerPrint changed");
	public static Error NO_TRANSACTION = new Error(809, "No transaction");
	public static Error INCOMPATIBLE_DEVICE = new Error(810,
			"Incompatible device");
	public static Error GPS_PERMISSION_NOT_GRANTED = new Error(811,
			"GPS permission error");
	public static Error NOTIFICATION_DISABLED = new Error(812,
			"device receive notification disabled");
	public static Error USE_FINGERPRINT_PERMISSION_NOT_GRANTED = new Error(
			813, "No permission to access fingerprint");
	public static Error DEVICE_ROOTED = new Error(814, "Device Rooted");
	public static Error NO_LOGIN_REQUEST = new Error(815, "No login request");
	public static Error SAFETY_CONNECT_ERROR = new Error(816,
			"Can't connect SafetyNet");
	public static Error SAFETY_NOT_PASS = new Error(817,
			"Can't pass the SafetyNet checking");
	public static Error FINGERPRINT_NOT_SUPPORT = new Error(818,
			"No fingerprint module");
	public static Error SAFETY_CONNECT_TIMEOUT = new Error(819,
			"Connection Timeout SafetyNet");

	public static Error VALIDATE_TOKEN_RESPONSE_IS_NULL = new Error(820,
			"validate token response is null");

	public static Error VALIDATE_TOKEN_RESPONSE_VERIFY_RESULT_FALSE = new Error(821,
			"validate token response Verify result false");


	/**
	 * The three FIDO fields are independent of code and message, stay null until their setters
	 * run, and are left out of toString.
	 */
	private String fidoMessage;

	public static Error AOS_UNDER_ANDROID_M = new Error(200,
			"FingerPrint status checking only available in Android M or above");

	public static Error SAFETYNET = new Error(300, "safetynet");

	public String getFidoMessage() {
		return fidoMessage;
	}

	public void setFidoMessage(String fidoMessage) {
		this.fidoMessage = fidoMessage;
	}

	public Long getFidoResponseCode() {
		return fidoResponseCode;
	}

	public void setFidoResponseCode(Long fidoResponseCode) {
		this.fidoResponseCode = fidoResponseCode;
	}

	public String getFidoResponseMsg() {
		return fidoResponseMsg;
	}

	public void setFidoResponseMsg(String fidoResponseMsg) {
		this.fidoResponseMsg = fidoResponseMsg;
	}

	private Long fidoResponseCode;

	private String fidoResponseMsg;

	/**
	 * Leaves code at 0 and message null, so callers fill both in with the setters.
	 */
	public Error() {
	}

	/**
	 * Codes 101 to 111 form a group whose messages name things like root management apps, SU
	 * binaries and the SELinux flag.
	 */
	public static Error ROOT_MANAGEMENT_APPS = new Error(101,
			"Root management apps");
	public static Error POTENTIALLY_DANGEROUS_APPS = new Error(102,
			"Potentially dangerous apps");
	public static Error TEST_KEYS = new Error(103, "Test keys");
	public static Error BUSYBOX_BINARY = new Error(104, "BusyBox binary");
	public static Error SU_BINARY = new Error(105, "SU binary");
	public static Error SU_EXISTS = new Error(106, "SU exists");
	public static Error RW_PATHS = new Error(107, "RW paths");
	public static Error DANGEROUS_PROPS = new Error(108, "Dangerous props");
	public static Error ROOT_NATIVE = new Error(109, "Root native");
	public static Error ROOT_CLOAKING_APPS = new Error(110,
			"Root cloaking apps");
	public static Error SELINUX_FLAG_ENABLE = new Error(111,
			"Selinux flag enable");

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "Code: " + this.getCode() + " Message: " + this.getMessage();
	}

}
