/*
 * Each static factory creates the request subclass for one operation, stores that operation's
 * arguments in it, and passes it to the private constructor. The constructor then sets the request
 * type, authenticator index and ASM version on that same object. build hands back the object
 * itself, so callers share one instance with the builder.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;

/**
 * Builds the ASM requests for one authenticator of an ASM.
 */
public class AsmRequestBuilder {

    private final AsmRequest request;

    /**
     * The constructor writes into the request it receives, and it is the only place these three
     * fields are set. The subclass filled by each factory therefore always gets the matching
     * request type.
     */
    private AsmRequestBuilder(AsmRequest request, AsmRequest.Type type, short index, Version version) {
        this.request = request;
        request.requestType = type;
        request.authenticatorIndex = index;
        request.asmVersion = version;
    }

    public static AsmRequestBuilder forRegistration(short index, Version version, RegisterIn args) {
        RegisterAsmRequest request = new RegisterAsmRequest();
        request.args = args;
        return new AsmRequestBuilder(request, AsmRequest.Type.Register, index, version);
    }

    public static AsmRequestBuilder forAuthentication(short index, Version version, AuthenticateIn args) {
        AuthenticateAsmRequest request = new AuthenticateAsmRequest();
        request.args = args;
        return new AsmRequestBuilder(request, AsmRequest.Type.Authenticate, index, version);
    }

    public static AsmRequestBuilder forDeregistration(short index, Version version, DeregisterIn args) {
        DeregisterAsmRequest request = new DeregisterAsmRequest();
        request.args = args;
        return new AsmRequestBuilder(request, AsmRequest.Type.Deregister, index, version);
    }

    /**
     * Each call returns the same object, so repeated builds share it.
     */
    public AsmRequest build() {
        return request;
    }
}
