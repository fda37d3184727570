package com.qualevik.fido.client.sdk.uaf.client;

import ados.settings.SettingsStore;

import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.Version;

/**
 * The UAF version used with an external client or ASM: the highest one both support, or the
 * server request's own when "com.qualevik.sdk.useRequestVersion" is set.
 */
public class ProtocolVersions {

    private static final Version[] SUPPORTED = { new Version(1, 1), new Version(1, 0) };

    public static boolean isNegotiationDisabled() {
        return Boolean.parseBoolean(SettingsStore.getInstance().getValue("com.qualevik.sdk.useRequestVersion", "false"));
    }

    public static Version negotiate(DiscoveryData data) {
        return negotiate(data.supportedUAFVersions);
    }

    public static Version negotiate(Version[] versions) {
        for (Version supported : SUPPORTED) {
            for (int i = 0; versions != null && i < versions.length; i++) {
                if (supported.equals(versions[i])) {
                    return supported;
                }
            }
        }
        return null;
    }
}
