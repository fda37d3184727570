package com.qualevik.fido.client.sdk.dereg;

import ados.auth.AbstractUafOperation;
import ados.auth.AuthenticatorSource;
import ados.auth.DeregistrationData;
import ados.auth.DeregistrationProtocol;
import ados.auth.SdkAuthenticatorHolder;
import ados.logging.Logger;
import ados.store.RegistrationStore;
import ados.store.UserRecord;

import com.qualevik.fido.client.sdk.auth.AuthenticatorManagerAware;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Deregisters keys of an embedded authenticator: for each of the request's entries for the AAID,
 * the registration records of the application go from the store and their keys from the
 * authenticator. An empty keyID names every key of the AAID (FIDO UAF protocol).
 */
public class InternalDeregistration extends AbstractUafOperation
        implements DeregistrationProtocol, AuthenticatorManagerAware {

    private AuthenticatorSource manager;

    @Override
    public void setAuthenticatorManager(AuthenticatorSource manager) {
        this.manager = manager;
    }

    @Override
    public void startDeregistration(DeregistrationData data, DeregistrationCallback callback) {
        RegistrationStore store = SdkContext.getInstance().getStore();
        SdkAuthenticatorHolder holder = (SdkAuthenticatorHolder) manager.getEntry(data.aaid).getAuthenticator();
        try {
            for (UserRecord record : ExternalDeregistration.findRecords(data)) {
                store.remove(record);
                holder.getSdkAuthenticator().deregister(UafMessageUtils.uafDecodeKeyId(record.getKeyID()));
                // the key pair goes too, from the key store its handle names
                holder.getSdkAuthenticator().updateCredential(UafMessageUtils.uafDecodeKeyId(record.getKeyID()), record.getKeyHandle(), false);
            }
        } catch (Exception e) {
            Logger.error("Deregistration failed for AAID: " + data.aaid);
            Logger.error(Logger.getStackTrace(e));
            callback.onComplete(Error.UNEXPECTED_ERROR);
            return;
        }
        callback.onComplete(null);
    }
}
