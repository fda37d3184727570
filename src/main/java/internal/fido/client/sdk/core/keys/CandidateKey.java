package internal.fido.client.sdk.core.keys;

/**
 * A registered key that may sign an authentication: its UAF keyID (base64url), the application
 * and user it was registered for, and its key handle.
 */
public class CandidateKey {
    private final String keyId;
    private final String appId;
    private final String userName;
    private final String keyHandle;

    public CandidateKey(String keyId, String appId, String userName, String keyHandle) {
        this.keyId = keyId;
        this.appId = appId;
        this.userName = userName;
        this.keyHandle = keyHandle;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserName() {
        return userName;
    }

    public String getKeyHandle() {
        return keyHandle;
    }
}
