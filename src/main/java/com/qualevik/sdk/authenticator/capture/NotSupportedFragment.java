package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.common.R;

/**
 * Fragment shown if the passed in fragment object does not implement {@link CancellableCaptureFragment}
 */
public class NotSupportedFragment extends Fragment {
	
	public NotSupportedFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Set the customised layout to be shown if the passed in Fragment object is not supported
		return inflater.inflate(R.layout.daon_not_supported, container, false);
		
	}
}
