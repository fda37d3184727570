package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of cancelLoginAuth, carrying a numeric result code and a message.
 */
public class CancelLoginDataReceive {

    /**
     * Cancelled success.
     */
    public static final int CODE_RESULT_OK = 0;
    /**
     * The operation is not exist in server.
     */
    public static final int CODE_NO_SUCH_OPERATION = 1;
    /**
     * The current user isn't match the operation user.
     */
    public static final int CODE_USER_NOT_MATCH = 2;
    /**
     * The operation had time out.
     */
    public static final int CODE_OPERATION_TIME_OUT = 3;
    /**
     * The operation had been authenticated by other device.
     */
    public static final int CODE_OPERATION_AUTHED_BY_OTHER = 4;
    /**
     * The operation had been cancelled by other device.
     */
    public static final int CODE_OPERATION_CANCELLED_BY_OTHER = 5;
    /**
     * The server can't establish connection back to platform through callback
     * url.
     */
    public static final int CODE_CALLBACK_ERROR = 6;
    /**
     * No such account exists.
     */
    public static final int CODE_NO_SUCH_USER = 7;
    /**
     * Unknown error. Please contact support.
     */
    public static final int CODE_UNKNOW_ERROR = 99;

    /**
     * These shared instances are mutable through the setters below. Changing one changes it for
     * every caller that uses the same constant.
     */
    public static final CancelLoginDataReceive RESULT_OK = new CancelLoginDataReceive(
            CODE_RESULT_OK, "Cancelation Finish");
    public static final CancelLoginDataReceive OPERATION_AUTHED_BY_OTHER = new CancelLoginDataReceive(
            CODE_OPERATION_AUTHED_BY_OTHER,
            "Operation authenticated by other device");
    public static final CancelLoginDataReceive NO_SUCH_OPERATION = new CancelLoginDataReceive(
            CODE_NO_SUCH_OPERATION, "No such Operation");
    public static final CancelLoginDataReceive USER_NOT_MATCH = new CancelLoginDataReceive(
            CODE_USER_NOT_MATCH, "User not match");
    public static final CancelLoginDataReceive OPERATION_TIME_OUT = new CancelLoginDataReceive(
            CODE_OPERATION_TIME_OUT, "Operation Timed out");
    public static final CancelLoginDataReceive OPERATION_CANCELLED_BY_OTHER = new CancelLoginDataReceive(
            CODE_OPERATION_CANCELLED_BY_OTHER, "Operation has been cancelled");
    public static final CancelLoginDataReceive CALLBACK_ERROR = new CancelLoginDataReceive(
            CODE_CALLBACK_ERROR, "platform Call-back connection error");

    public static final CancelLoginDataReceive NO_SUCH_USER = new CancelLoginDataReceive(
            CODE_NO_SUCH_USER, "No Such User");
    public static final CancelLoginDataReceive UNKNOW_ERROR = new CancelLoginDataReceive(
            CODE_UNKNOW_ERROR, "Unknow Error, Please contect support");

    private int resultCode;
    private String resultMessage;

    public CancelLoginDataReceive(int resultCode, String resultMessage) {
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
