package ados.settings;

import com.qualevik.fido.client.sdk.model.Extension;

/**
 * The extensions of a server request as they are passed on to an external client.
 */
public class ExtensionProcessor {

    private static final ExtensionProcessor instance = new ExtensionProcessor();

    public static ExtensionProcessor getInstance() {
        return instance;
    }

    public Extension[] encode(Extension[] extensions) {
        return extensions;
    }
}
