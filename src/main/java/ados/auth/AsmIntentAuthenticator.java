package ados.auth;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.auth.AsmAuthenticationOperation;
import com.qualevik.fido.client.sdk.dereg.AsmDeregistrationOperation;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.reg.ExternalAsmRegistrationHandler;

/**
 * AuthenticatorSource implementation for ASMs that communicate with the library using an Intent-based protocol.
 */
public class AsmIntentAuthenticator extends AuthenticatorManagerBase {

    private String componentName;


    private ResolveInfo resolveInfo;

    /**
     * List of the authenticator info objects exposed by the ASM.
     */
    private AsmAuthenticatorInfo[] asmInfos;

    /**
     * Constructor.
     *
     * @param asmInfos    The supported authenticator objects for this authenticator source.
     * @param resolveInfo The resolve info for this ASM source.
     */
    AsmIntentAuthenticator(AsmAuthenticatorInfo[] asmInfos, ResolveInfo resolveInfo) {
        this.asmInfos = asmInfos;
        this.resolveInfo = resolveInfo;
        this.componentName = resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
    }

    @Override
    protected RegistrationProtocol createRegistrationOperation() {
        return new ExternalAsmRegistrationHandler();
    }

    @Override
    protected AuthenticationProtocol createAuthenticationOperation() {
        return new AsmAuthenticationOperation();
    }

    @Override
    protected DeregistrationProtocol createDeregistrationOperation() {
        return new AsmDeregistrationOperation();
    }

    @Override
    public SourceType getType() {
        return SourceType.AsmWithIntentInterface;
    }

    @Override
    public String getName() {
        return componentName;
    }

    public AsmAuthenticatorInfo findInfo(String aaid) {
        AsmAuthenticatorInfo resultInfo = null;
        for (AsmAuthenticatorInfo info : asmInfos) {
            if (info.aaid.equals(aaid)) {
                resultInfo = info;
                break;
            }
        }
        return resultInfo;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }


}
