package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The page a paged UI shows for an authenticator that cannot start: the error's message, and
 * how long a locked authenticator stays locked.
 */
public class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        Bundle args = getArguments();
        text.setText(args.getString("extra.error.message") + " (" + args.getInt("extra.error.code")
                + (args.getInt("extra.unlock.time") > 0 ? ", " + args.getInt("extra.unlock.time") + " s" : "") + ")");
        return text;
    }
}
