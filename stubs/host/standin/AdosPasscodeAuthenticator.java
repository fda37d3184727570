// Stand-in: an ADoS passcode authenticator as the authenticator SDK loads one from its asset class name (the real module is not in this project); it captures like the passcode authenticator and ends at once.
package standin;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.AuthCallback;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.authenticators.PasscodeAuthenticator;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AdosPasscodeAuthenticator extends PasscodeAuthenticator implements AuthCallback {

    /** The commit flags terminate was called with, in order. */
    public static final List<Boolean> terminations = new ArrayList<>();

    public AdosPasscodeAuthenticator() {
        super(RuntimeEnvironment.getApplication(), new DefaultUiClassProvider());
    }

    @Override
    public void configure(Context context, Bundle initArgs, UiClassProvider uiClassProvider, ConfigCallback configCallback) {
        configCallback.onConfigured();
    }

    @Override
    public void onResult(String msg, Bundle extras) {
    }

    @Override
    public void terminate(Bundle extensions, boolean commit, Bundle config, CompletionListener listener) {
        terminations.add(commit);
        listener.onComplete();
    }

    @Override
    public void recapture(Bundle extensions, Bundle config) {
    }
}
