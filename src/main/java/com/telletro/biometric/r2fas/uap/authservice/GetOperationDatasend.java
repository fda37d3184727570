/*
 * Holds a JWT string and a FIDO id together as one value to send.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public class GetOperationDatasend {

    private String jwt;

    private String fido_id;

    /**
     * There is no no-argument constructor, so both values are given at creation, though null is
     * not rejected.
     */
    public GetOperationDatasend(String jwt , String fido_id){
        this.jwt = jwt;
        this.fido_id  = fido_id;
    }


    public String getFido_id() {
        return fido_id;
    }

    public String getJwt() {
        return jwt;
    }

    public void setFido_id(String fido_id) {
        this.fido_id = fido_id;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }
}
