/*
 * Carries the parsed reply of continueLogin2: a FIDO response code and messages plus a result
 * string. Because it extends StandardDataReceive, sendToAuthServicePostJson calls isError on it
 * after parsing.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public final class ContinueLogin2DataReceive extends StandardDataReceive{
	/**
	 * Expected values of result; nothing in this class enforces them, so any string received is
	 * stored as is.
	 */
	public static final String RESULT_LOGIN_DONE = "LOGIN_DONE";
	public static final String RESULT_LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
	public static final String RESULT_LOGIN_ERROR = "LOGIN_ERROR";

	/**
	 * This attributes from the Rest web service.
	 */
	private String fidoAuthRespMsg;
	/**
	 * A boxed Long, so the code is null unless it is set, rather than defaulting to 0.
	 */
	private Long fidoRespCode;
	private String fidoRespMsg;
	private String result;

	public String getFidoAuthRespMsg() {
		return fidoAuthRespMsg;
	}

	public Long getFidoRespCode() {
		return fidoRespCode;
	}

	public String getFidoRespMsg() {
		return fidoRespMsg;
	}

	public String getResult() {
		return result;
	}

	public void setFidoAuthRespMsg(String fidoAuthRespMsg) {
		this.fidoAuthRespMsg = fidoAuthRespMsg;
	}

	public void setFidoRespCode(Long fidoRespCode) {
		this.fidoRespCode = fidoRespCode;
	}

	public void setFidoRespMsg(String fidoRespMsg) {
		this.fidoRespMsg = fidoRespMsg;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
