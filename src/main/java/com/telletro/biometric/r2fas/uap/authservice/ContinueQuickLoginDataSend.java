/*
 * Request body posted by continueQuickLogin, carrying the authentication request link, two device
 * tokens, the FIDO authentication response, a JWT and a server user id.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public final class ContinueQuickLoginDataSend {
	private String authReqHref;
	private String deviceToken1;
	private String deviceToken2;
	private String fidoAuthRespMsg;
	private String jwt;

	public String getAuthReqHref() {
		return authReqHref;
	}

	public String getDeviceToken1() {
		return deviceToken1;
	}

	public String getDeviceToken2() {
		return deviceToken2;
	}

	public String getFidoAuthRespMsg() {
		return fidoAuthRespMsg;
	}

	public String getJwt() {
		return jwt;
	}

	/**
	 * srvUserId is a primitive long, so an unset id reads 0 rather than null, unlike operationId
	 * in ContinueLoginDataSend.
	 */
	public long getSrvUserId() {
		return srvUserId;
	}

	public void setAuthReqHref(String authReqHref) {
		this.authReqHref = authReqHref;
	}

	public void setDeviceToken1(String deviceToken1) {
		this.deviceToken1 = deviceToken1;
	}

	public void setDeviceToken2(String deviceToken2) {
		this.deviceToken2 = deviceToken2;
	}

	public void setFidoAuthRespMsg(String fidoAuthRespMsg) {
		this.fidoAuthRespMsg = fidoAuthRespMsg;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public void setSrvUserId(long srvUserId) {
		this.srvUserId = srvUserId;
	}

	private long srvUserId;
}
