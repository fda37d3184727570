package com.qualevik.sdk.authenticator.base;

/**
 * Singleton class to keep track of the state.
 */
public class AuthState {

    /**
     * One instance created eagerly. Both flags start false and are plain unsynchronized fields.
     */
    private static final AuthState instance = new AuthState();
    private boolean ready;
    private boolean active;

    private AuthState() {
    }

    public static AuthState getInstance() {
        return instance;
    }

    public boolean getReady() {
        return ready;
    }

    public boolean getActive() {
        return active;
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public void touch(boolean active){

    }


}
