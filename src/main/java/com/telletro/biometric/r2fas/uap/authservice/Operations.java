/*
 * Carries five text fields for one operation: its created and retrieved values, its status, and
 * the subscriber application and application user ids it belongs to.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public class Operations{

    /**
     * Every field, including created and retrieved, is a plain String with no parsing or
     * validation. Each is null until its setter runs and then holds exactly the text given.
     */
    private String created;
    private String operationStatus;
    private String retrieved;
    private String subscriberApplicationId;
    private String subscriberApplicationUserId;


    public String getCreated() {
        return created;
    }

    public String getOperationStatus() {
        return operationStatus;
    }

    public String getRetrieved() {
        return retrieved;
    }

    public String getSubscriberApplicationId() {
        return subscriberApplicationId;
    }

    public String getSubscriberApplicationUserId() {
        return subscriberApplicationUserId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setOperationStatus(String operationStatus) {
        this.operationStatus = operationStatus;
    }

    public void setRetrieved(String retrieved) {
        this.retrieved = retrieved;
    }

    public void setSubscriberApplicationId(String subscriberApplicationId) {
        this.subscriberApplicationId = subscriberApplicationId;
    }

    public void setSubscriberApplicationUserId(String subscriberApplicationUserId) {
        this.subscriberApplicationUserId = subscriberApplicationUserId;
    }
}
