/*
 * Holds the reply to a login start: a result code and message, a JWT, the authReqHrefSil and
 * fidoAuthReqMsgSil strings, and a list of LoginAccountInfo entries, each naming a subscriber,
 * application and application user. Each entry also carries an operation id, a created date and a
 * clicked flag with a setter, so entries can be changed after they are received. Both classes
 * implement Serializable, so instances can be written with Java object serialization.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class StartLoginDataReceive extends StandardDataReceive implements Serializable{

    /**
     * Fixed so that serialized instances still read back after compatible changes to the class.
     * Change it only when the serialized form must break.
     */
    private static final long serialVersionUID 		= -5053412967314724078L;

    private int resultCode;
    private String resultMsg;

    private String authReqHrefSil;

    private String fidoAuthReqMsgSil;

    private String jwt;

    /**
     * Java serialization of this object also writes this list, so a non-null List stored here must
     * be serializable, or writing fails with NotSerializableException.
     */
    private List<LoginAccountInfo> loginAccounts;

    private String[] srvUserIds;

    public String getAuthReqHrefSil() {
        return authReqHrefSil;
    }

    public String getFidoAuthReqMsgSil() {
        return fidoAuthReqMsgSil;
    }

    public String getJwt() {
        return jwt;
    }

    public List<LoginAccountInfo> getLoginAccounts() {
        return loginAccounts;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setAuthReqHrefSil(String authReqHrefSil) {
        this.authReqHrefSil = authReqHrefSil;
    }

    public void setFidoAuthReqMsgSil(String fidoAuthReqMsgSil) {
        this.fidoAuthReqMsgSil = fidoAuthReqMsgSil;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setLoginAccounts(List<LoginAccountInfo> loginAccounts) {
        this.loginAccounts = loginAccounts;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public static final class LoginAccountInfo implements Serializable{

        /**
         * Starts false for every new entry and changes only through setClicked.
         */
        private boolean clicked = false;

        private String subscriberId;

        private String subscriberApplicationId;

        private String subscriberApplicationUserId;

        /**
         * A boxed Long, so it is null until setOperationId runs, and unboxing it before then
         * throws NullPointerException.
         */
        private Long operationId;

        private Date created;

        /**
         * Sets only the three ids. operationId and created stay null, and clicked stays false.
         */
        public LoginAccountInfo(String subscriberId, String subscriberApplicationId, String subscriberApplicationUserId){
            this.subscriberId = subscriberId;
            this.subscriberApplicationId = subscriberApplicationId;
            this.subscriberApplicationUserId = subscriberApplicationUserId;
        }

        public Date getCreated() {
            return created;
        }

        public Long getOperationId() {
            return operationId;
        }

        public String getSubscriberApplicationId() {
            return subscriberApplicationId;
        }

        public String getSubscriberApplicationUserId() {
            return subscriberApplicationUserId;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public boolean isClicked() {
            return clicked;
        }

        public void setClicked(boolean clicked) {
            this.clicked = clicked;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public void setOperationId(Long operationId) {
            this.operationId = operationId;
        }

        public void setSubscriberApplicationId(String subscriberApplicationId) {
            this.subscriberApplicationId = subscriberApplicationId;
        }

        public void setSubscriberApplicationUserId(String subscriberApplicationUserId) {
            this.subscriberApplicationUserId = subscriberApplicationUserId;
        }

        public void setSubscriberId(String subscriberId) {
            this.subscriberId = subscriberId;
        }

    }}
