package ados.session;

import android.os.Bundle;
import android.util.Base64;

import ados.auth.OperationState;
import ados.cert.CertificateParser;
import ados.logging.Logger;
import ados.settings.SessionException;
import ados.settings.SessionHandler;
import ados.settings.SessionManager;
import ados.settings.SettingsStore;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.sdk.crypto.cert.CertificateStore;
import com.qualevik.sdk.crypto.cert.CertificateVerifier;
import com.qualevik.sdk.crypto.cert.DefaultCertificateStore;
import com.qualevik.sdk.crypto.cert.KeyPairProvider;

/**
 * Implementation of the SessionHandler that handles the ADoS specific elements of the session, including the DEK.
 * <p/>
 * The DEC chain ("com.qualevik.sdk.ados.decChain") supplied in the session is validated against the ADoS root
 * certificate ("com.qualevik.sdk.ados.rootCert", base64 encoded, read from the SDK preferences). The DEC chain, the DEK
 * taken from it and the DEK id ("com.qualevik.sdk.ados.dekId") are then stored.
 */
public class AdosSessionHandler implements SessionHandler {


    private SessionManager sessionManager;

    //Verifies the DEC chain against the ADoS root certificate.
    private CertificateVerifier cryptoEngine;
    private CertificateStore certStore;


    public AdosSessionHandler() {
        this.sessionManager = SettingsStore.getSessionManager();
        //Use KeyPairProvider to verify the certificate chain.
        this.cryptoEngine = new KeyPairProvider();
    }


    private CertificateStore getCertStore() {
        if (certStore == null) {
            certStore = new DefaultCertificateStore(SdkContext.getInstance().getContext());
        }

        return certStore;
    }

    private void validateRootCert(String chain, boolean chainInStore) {
        try {
            boolean validate = true;
            if (chainInStore) {
                if (!getCertStore().needsRevocationCheck(SdkContext.getInstance().getPreferences())) {
                    validate = false;
                    Logger.debug("ADoS Root Certificate cached and no revocation check required. Don't validate.");
                }
            }

            if (validate) {
                Logger.debug("Validate ADoS Root Certificate");

                byte[][] chainCerts = CertificateParser.parseChain(chain);
                byte[][] rootCerts = loadStoredRootCert();

                if (rootCerts != null) {
                    cryptoEngine.verify(chainCerts, rootCerts, SdkContext.getInstance().getPreferences());
                } else {
                    Logger.warn("No ADoS root certificate supplied.");
                }
            }


        } catch (Exception e) {
            String message = "Failed to validate data encryption certificate. " + e.getMessage();
            Logger.error(message);
            throw new SessionException(message, e);
        }
    }


    @Override
    public Bundle handleSession(OperationState state) {
        KeyPairProvider keyPairProvider;

        if (cryptoEngine != null) {
            keyPairProvider = new KeyPairProvider();
            keyPairProvider.setKeyAlias("com.qualevik.sdk.ados.decId");
            cryptoEngine = keyPairProvider;
        }


        Bundle extras = null;
        //handle DEC chain and get DEK
        boolean chainInStore = true;
        String decChain = sessionManager.getString("com.qualevik.sdk.ados.decChain", null);
        if (decChain != null) {
            String oldDecChain = AdosKeyStore.getDecChain();
            if (oldDecChain == null || !(oldDecChain.equals(decChain))) {
                chainInStore = false;
            }

            validateRootCert(decChain, chainInStore);

            if (!chainInStore) {
                //Store the new DEC chain and the DEK extracted from it.
                AdosKeyStore.saveDecChain(decChain);
                try {
                    AdosKeyStore.saveDek(CertificateParser.parseCertificate(decChain).getPublicKey().getEncoded());
                } catch (Exception e) {
                    String message = "Failed to get DEK from DEC chain. " + e.getMessage();
                    Logger.error(message);
                    throw new SessionException(message, e);
                }
            }

            String dekId = sessionManager.getString("com.qualevik.sdk.ados.dekId", null);
            AdosKeyStore.saveDekId(dekId);
        }


        return extras;
    }

    private byte[][] loadStoredRootCert() {
        String encoded = SdkContext.getInstance().getPreferences().getString("com.qualevik.sdk.ados.rootCert", null);
        return encoded != null ? new byte[][]{Base64.decode(encoded, Base64.DEFAULT)} : null;
    }
}
