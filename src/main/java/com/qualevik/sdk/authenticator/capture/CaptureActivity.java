/*
 * Hosts a capture fragment whose class arrives, with the authenticator and handler ids, in the
 * launching intent's extras. onCreate builds the fragment through onCreateFragment, or shows
 * NotSupportedFragment when that returns null. It then registers an EventReceiver with
 * BroadcastSender so a CancelAuthUI event cancels the capture, and onDestroy unregisters it. The
 * fragment reports back through the CaptureListener methods, which drop the fragment reference and
 * finish the activity. Touches are passed to registered TouchListeners before normal dispatch.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.qualevik.sdk.authenticator.base.AuthState;
import com.qualevik.sdk.authenticator.capture.callback.CaptureCallback;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.controllers.ControllerManager;
import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.errors.CodedException;
import com.qualevik.sdk.authenticator.loader.BroadcastSender;
import com.qualevik.sdk.authenticator.loader.BusyIndicator;
import com.qualevik.sdk.authenticator.loader.EventReceiver;

import java.util.ArrayList;

/**
 * Launcher for custom and other capture UI
 */
public class CaptureActivity extends AppCompatActivity implements CancellableCaptureFragment.CaptureListener {

	/**
	 * Tag given to every fragment placed by replaceFragment, which is what lets onCreate find the
	 * same fragment again after the activity is recreated.
	 */
	private static String fragmentTag = "daon_capture_fragment_tag";
			
	/**
	 * Stays null when NotSupportedFragment is shown and is cleared on completion, failure and
	 * destroy; the cancel receiver and back handling do nothing while it is null.
	 */
	private Fragment fragment = null;
	private String authenticatorId = null;
	private String handlerId = null;
	
	private EventReceiver eventReceiver;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Keep the capture screen out of screenshots and recents unless the state says otherwise
		if(!AuthState.getInstance().isScreenCaptureEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		setContentView(R.layout.activity_capture);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		// The extras must be present here; they also become the new fragment's arguments below.
		Bundle extras = getIntent().getExtras();
		
		authenticatorId = extras.getString("extra.id");
		handlerId = extras.getString("extra.handler.id");
	            	
        Class<?> fragmentClass = (Class<?>) extras.getSerializable("extra.fragment");
        Class<?> controllerClass = (Class<?>) extras.getSerializable("extra.controller");

        try {
	        // On a fresh start the fragment is created; on recreation the fragment manager has
	        // already restored it, so only the reference is looked up.
	        if (savedInstanceState == null) {   
		    	fragment = onCreateFragment(fragmentClass, controllerClass, extras);

		    	if (fragment != null) {
					fragment.setArguments(extras);
			    	replaceFragment(fragment);
		        } 
		        else {
		        	NotSupportedFragment notSupported = new NotSupportedFragment();
		        	replaceFragment(notSupported);
		        }
	        }
	        else {
	        	//Re-attach to the fragment in this activity
	        	fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
	        }

			// Registered after the fragment exists so a cancel event can reach it; onDestroy
			// unregisters this same receiver.
			eventReceiver = onCreateEventReceiver();
			BroadcastSender.getInstance(this).register(eventReceiver);
	    }
        catch(Exception e) {
	    	// Any exception, including the CodedException from onCreateFragment, is only printed;
	    	// the activity stays open, and a throw before the register call leaves the receiver
	    	// unregistered.
	    	e.printStackTrace();
	    }
    }

	protected Fragment getFragment() {
		return fragment;
	}
	
	protected String getHandlerID() {
		return handlerId;
	}

    protected String getAuthenticatorId() {
		return authenticatorId;
	}

	/**
	 * Instantiates the fragment class through its no-argument constructor and rejects classes not
	 * implementing CancellableCaptureFragment with code 2007. A CaptureCallback fragment receives
	 * the CaptureController registered under the handler id when one exists. Returns null when no
	 * fragment class was supplied.
	 */
	protected Fragment onCreateFragment(Class<?> fragmentClass, Class<?> controllerClass, Bundle extras) throws Exception {

    	Fragment f = (fragmentClass != null) ? (Fragment) fragmentClass.newInstance() : null;
        if (f != null && !(f instanceof CancellableCaptureFragment)) {
        	throw new CodedException(2007, "Fragment class " + fragmentClass.getName() + " must implement EmbeddedView.");
        }
        
        if (f != null && f instanceof CaptureCallback) {
	    	CaptureController controller = ControllerManager.getInstance().findController(extras.getString("extra.handler.id"));
	    	if (controller != null) {
	    		((CaptureCallback) f).onCaptured(controller);
	    	}
	    }	
	    
		return f;
	}

	protected EventReceiver onCreateEventReceiver() {
		return new EventReceiver() {
			@Override
			public void onEvent(String event, Bundle extras) {
				// Nothing is left to cancel once the capture has completed or failed.
				if (event.equals("CancelAuthUI") && fragment != null) {
					CancellableCaptureFragment c = (CancellableCaptureFragment) fragment;
					// The flag is set before cancel so the fragment can tell the cancel came from
					// the parent, and the busy indicator is hidden before the capture UI goes
					// away.
					c.setCancelledByParentActivity(true);
					setBusy(false);
					c.cancel();
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		BroadcastSender.getInstance(this).unregister(eventReceiver);
		fragment = null;
		super.onDestroy();
	}

	/**
	 * An ArrayList allows duplicates, so a listener added twice is called twice and remove drops
	 * one occurrence at a time.
	 */
	private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();

	public void registerMyOnTouchListener(TouchListener listener) {
		touchListeners.add(listener);
	}

	public void unregisterMyOnTouchListener(TouchListener listener) {
		touchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each non-null listener sees every touch before normal dispatch; their return values are
		// ignored, so none of them can consume the event.
		for (TouchListener listener : touchListeners) {
			if (listener != null) {
				listener.onTouch(event);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public interface TouchListener {
		boolean onTouch(MotionEvent event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final int id = item.getItemId();
	    // A menu item with id 0 is consumed here with no further action.
	    if (id == 0) {
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCaptureComplete(Bundle extras) {
		// Clearing the reference makes later cancel events and back presses no-ops while the
		// activity finishes.
		fragment = null;
		finish();
	}

	@Override
	public void onCaptureFailed(Bundle extras, int errorCode, String errorMessage) {
		fragment = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back never reaches the default handler, so it does not close the activity by itself; it
		// only asks a present capture fragment to cancel.
		if(fragment!=null) {
			((CancellableCaptureFragment)fragment).cancel();
		}
	}

	protected void setBusy(boolean busy) {
		if (busy) {
			BusyIndicator.show(this, null);
		}
		else {
			BusyIndicator.hide(this);
		}
	}

	/**
	 * Replaces whatever is in R.id.fragment and commits asynchronously; the shared tag is what
	 * findFragmentByTag relies on after recreation.
	 */
	public void replaceFragment(Fragment f) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment, f, fragmentTag);
		transaction.commit();
	}
}
