package ados.store;

/**
 * A UAF registration kept on the device: which key (keyID, its key handle) a user registered on
 * which authenticator for which application, and the key's signature counter.
 */
public class UserRecord {
    private String aaid;
    private String keyID;
    private String appID;
    private String username;
    private String keyHandle;
    private int signCounter;

    public UserRecord(String aaid, String keyID, String appID, String username, String keyHandle) {
        this.aaid = aaid;
        this.keyID = keyID;
        this.appID = appID;
        this.username = username;
        this.keyHandle = keyHandle;
    }

    public String getAaid() {
        return aaid;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public String getKeyHandle() {
        return keyHandle;
    }

    public int nextSignCounter() {
        return ++signCounter;
    }
}
