/*
 * Request body posted by continueLogin, holding the authentication request link, the FIDO
 * authentication response message, a JWT and an operation id.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public final class ContinueLoginDataSend  {
	private String authReqHrefSil;
	private String fidoAuthRespMsgSil;
	public String getAuthReqHrefSil() {
		return authReqHrefSil;
	}

	public String getFidoAuthRespMsgSil() {
		return fidoAuthRespMsgSil;
	}

	public String getJwt() {
		return jwt;
	}

	/**
	 * operationId is a boxed Long, so an unset id stays null rather than 0.
	 */
	public Long getOperationId() {
		return operationId;
	}

	public void setAuthReqHrefSil(String authReqHrefSil) {
		this.authReqHrefSil = authReqHrefSil;
	}

	public void setFidoAuthRespMsgSil(String fidoAuthRespMsgSil) {
		this.fidoAuthRespMsgSil = fidoAuthRespMsgSil;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public void setOperationId(Long operationId) {
		this.operationId = operationId;
	}

	private String jwt;
	private Long operationId;
}
