package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.errors.CodedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/** The {@link CaptureFragmentPagerAdapter} class provides methods to display an array of authenticators. */
public class CaptureFragmentPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Maps page index to its authenticator. populate assigns keys 0 to n-1; swaps exchange values
	 * between keys, but moving an entry to an empty index frees its old key.
	 */
	private Map<Integer,PagedUIAuthenticator> pagedAuthenticators;
	
	/**
	 * Only read while locked is true.
	 */
	private int lockedPosition;
	private boolean locked = false;
	private boolean activated = false;
	
	/**
	 * Leaves the map null and the pager inactive; activate and deactivate do nothing until
	 * setAuthenticators fills the map.
	 */
	public CaptureFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}	
		
	/**
	 * Constructor
	 * @param fm The {@link FragmentManager} for interacting with {@link Fragment} objects inside of this adapter. 
	 * @param pagedAuthenticators Array of authenticator objects and relevant data made available for 
	 * dynamically displaying authentication methods within a pager.
     */
	public CaptureFragmentPagerAdapter(FragmentManager fm, PagedUIAuthenticators pagedAuthenticators) {
		super(fm);
		populate(pagedAuthenticators.getPagedUIAuthenticators());
		pagedAuthenticators.isAuthentication();
		// Starts active, unlike the FragmentManager-only constructor, so real capture pages show
		// at once instead of spinners.
		activated = true;
	}

	private void populate(PagedUIAuthenticator[] authenticators) {
		// A fresh map replaces the old one, so any earlier setPosition reordering is discarded.
		pagedAuthenticators = new HashMap<Integer,PagedUIAuthenticator>();
		for (int pos = 0; pos < authenticators.length; pos++) {
			pagedAuthenticators.put(pos, authenticators[pos]);
		}
	}
	
	private boolean matchesFactors(PagedUIAuthenticator pagedAuthenticator,
            AuthenticatorInstance.Factor[] factors) {
		// Factors are compared in AAID order, so a page with factors {A, B} does not match {B, A}.
		AuthenticatorInstance.Factor[] authFactors = getFactors(pagedAuthenticator.authenticatorSet);
		if (authFactors.length != factors.length) return false;
		
		for (int i = 0; i < authFactors.length; i++) {
			if (authFactors[i] != factors[i]) return false;
		}
		return true;
	}

	private AuthenticatorInstance.Factor[] getFactors(AuthenticatorSet authenticatorSet) {
		// Factors follow the group's AAID order, resolved through the authenticator store.
		AuthenticatorInstance.Factor[] factors = new AuthenticatorInstance.Factor[authenticatorSet.getAaids().length];
		for (int i = 0; i < authenticatorSet.getAaids().length; i++) {				
			Authenticator authenticator = 
					AuthenticatorStore.getInstance().getAuthenticator(authenticatorSet.getAaids()[i]);
			factors[i] = UIHelper.getFactor(authenticator);
		}
		return factors;
	}

	private Entry<Integer,PagedUIAuthenticator> findEntryByFactors(
			AuthenticatorInstance.Factor[] factors) {
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		// The map does not define its iteration order, so when several pages match, which one is
		// returned is not fixed by this code.
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			if (matchesFactors (entry.getValue(), factors)) {
				return entry;
			}
		}
		return null;
	}
	
	private boolean matchesAaids(PagedUIAuthenticator pagedAuthenticator, String[] aaids) {

		String[] authAaids = pagedAuthenticator.authenticatorSet.getAaids();
		if (authAaids.length != aaids.length) return false;
		
		for (int i = 0; i < authAaids.length; i++) {
			// Elements of the argument are the receivers, so a null element throws.
			if (!aaids[i].equals(authAaids[i])) return false;
		}
		return true;
	}

	private Entry<Integer,PagedUIAuthenticator> findEntryByAaids(String[] aaids) {
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			if (matchesAaids (entry.getValue(), aaids)) {
				return entry;
			}
		}
		return null;
	}
	
	private Entry<Integer,PagedUIAuthenticator> findEntryByAaid(String aaid) {
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			// Only each page's own authenticator is compared, not the other members of its group.
			if (entry.getValue().authenticator.getAaid().equals(aaid)) {
				return entry;
			}
		}
		return null;
	}
	
	private Entry<Integer,PagedUIAuthenticator> findEntryByFactor(AuthenticatorInstance.Factor factor) {
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			if (UIHelper.getFactor(entry.getValue().authenticator) == factor) {
				return entry;
			}
		}
		return null;
	}


	/**
	 * Sets the capture control to active.
	 */
	public void activate () {
		if (pagedAuthenticators != null) {
			activated = true;
			// getItemPosition returns POSITION_NONE, so this refresh recreates every page and the
			// spinner or capture pages switch over.
			notifyDataSetChanged();
		}
	}

	/**
	 * Sets the capture control to inactive.   This hides the capture inputs.
	 */
	public void deactivate () {
		if (pagedAuthenticators != null) {
			activated = false;
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Returns the authenticator metadata at a selected position.
	 * @param position Position of required authenticator metadata
	 * @return {@link Authenticator} object at selected position
	 */
	public Authenticator getAuthenticatorMetadata (int position) {
		if (pagedAuthenticators != null) {
			// Positions without an entry give null rather than throwing.
			PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(position);
			if (pagedAuthenticator != null) {
				return pagedAuthenticator.authenticator;
			}
		}
		return null;
	}
	
	/**
	 *  Returns the authenticator set for the selected position
	 * @param position Required authenticator set
	 * @return Set of authenticator metadata
	 */
	public Authenticator[] getAuthenticatorMetadataSet (int position) {
		if (pagedAuthenticators != null) {
			PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(position);
			if (pagedAuthenticator != null) {
				List<Authenticator> list = new ArrayList<Authenticator>();
				// Returns every member of the page's group in AAID order, not just the page's own
				// authenticator.
				for (String aaid: pagedAuthenticator.authenticatorSet.getAaids()) {
					list.add(AuthenticatorStore.getInstance().getAuthenticator(aaid));
				}
				return list.toArray(new Authenticator[list.size()]);
			}
		}
		return null;
	}

	/**
	 * A CodedException becomes an error page; any other exception is logged and becomes an error
	 * page with code 2007.
	 */
	protected Fragment getCaptureFragment (int position) {
		PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(position);
		if (pagedAuthenticator != null) {
			try {
				return pagedAuthenticator.getFragment();
			} catch (CodedException ce) {
				return getErrorFragment(ce);
			} catch (Exception e) {
				Log.d("DAON", "Exception: " + e.getMessage());
				return getErrorFragment(new CodedException(2007, e.getMessage()));
			}
		}
		return null;
	}
	
	@Override
	public int getCount() {
		// Locked or inactive always shows exactly one page; active and unlocked with three
		// authenticators shows 3, and with no map shows 0.
		return locked || !activated ? 1: pagedAuthenticators != null ? pagedAuthenticators.size(): 0;
	}

	protected Fragment getErrorFragment(CodedException ce) {
		Bundle extras = new Bundle();
		extras.putInt("extra.error.code", ce.getCode());
		extras.putString("extra.error.message", ce.getMessage());
		// The exception's sub-code is passed to the error page as the unlock time.
		extras.putInt("extra.unlock.time", ce.getSubCode());
		Fragment errorFragment = new ErrorFragment();
		errorFragment.setArguments(extras);
		return errorFragment; 
	}

	@Override
	public Fragment getItem(int position) {
		// Before activation every page is a spinner, whatever the position.
		if (!activated) return new SpinnerFragment();
		
		Fragment fragment = 
				getCaptureFragment(locked ? lockedPosition : position);
		
		if (fragment != null) {
			return fragment;
		}

		return null;
	}

	/**
	 * Returns the position of the authenticator metadata selected.  If no authenticator metadata, a value of -1 is returned.
	 * @param authenticator Required authenticator metadata
	 * @return Position of the authenticator metadata selected
	 */
	public int getPosition(Authenticator authenticator) {
		if (authenticator == null) return -1;
		return getPosition(authenticator.getAaid());
	}

	/**
	 * Returns the position of the authenticator set selected.
	 * @param authenticatorSet A Set of authenticator metadata
	 * @return Position of the authenticator set selected
	 */
	public int getPosition(Authenticator[] authenticatorSet) {
		if (authenticatorSet == null) return -1;
		// A null element in the array throws inside toAaids.
		return getPosition(toAaids(authenticatorSet));
	}

	private String[] toAaids(Authenticator[] authenticators) {
		String[] aaids = new String[authenticators.length];
		for (int i = 0; i < authenticators.length; i++) {
			aaids[i] = authenticators[i].getAaid();
		}
		return aaids;
	}

	/**
	 * Returns the position of the specific authenticator selected, based on the AAID.<br> <br>
	 * If no authenticator selected, a value of -1 is returned.<br> <br><br>
	 * An AAID is used to identify this type of authenticator.
	 * @param aaid AAID of the authenticator position required
	 * @return Position of authenticator selected.
	 */
	public int getPosition(String aaid) {
		if (pagedAuthenticators == null || aaid == null) return -1;
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			// Returns the map key, which after swaps is the page index the authenticator now
			// occupies.
			if (entry.getValue().authenticator.getAaid().equals(aaid)) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * Returns the set of authenticators selected, based on the factors of the authenticators
	 * @param factors Factors of the authenticators position required
	 * @return Position of authenticator set selected
	 */
	public int getPosition(AuthenticatorInstance.Factor[] factors) {
		if (pagedAuthenticators == null || factors == null) return -1;
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			if (matchesFactors (entry.getValue(), factors)) {
				return entry.getKey();
			}
		}
		return -1;
	}
	
	public int getPosition(String[] aaids) {
		if (pagedAuthenticators == null || aaids == null) return -1;
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			if (matchesAaids(entry.getValue(), aaids)) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * Specifies the position of the authenticator metadata selected, and the position of where to insert the 
	 * authenticator metadata.
	 * @param authenticator Determines the authenticator metadata to show
	 * @param index Which position to insert this authenticator metadata.
	 * @return {@code true} if the authenticator metadata was found otherwise {@code} false
	 */
	public boolean setPosition(Authenticator authenticator, int index) {
		if (authenticator == null) return false;
		return setPosition(authenticator.getAaid(), index);
	}

	/**
	 * Specifies the position of the authenticator set selected, and the position of where to insert the 
	 * authenticator set.
	 * @param authenticatorSet Determines the authenticator set to show
	 * @param index Which position to insert this authenticator.
	 * @return {@code true} if the authenticator set was found otherwise {@code} false
	 */
	public boolean setPosition(Authenticator[] authenticatorSet, int index) {
		if (authenticatorSet == null) return false;
		return setPosition(toAaids(authenticatorSet), index);
	}

	/**
	 * Specifies the position of the authenticator selected based on an AAID, and the position of where to 
	 * insert the authenticator.
	 * @param aaid An AAID that uniquely identifies the type of authenticator.
	 * @param index Determines which position to insert this authenticator.
	 * @return {@code true} if the authenticator was found otherwise {@code} false
	 */
	public boolean setPosition(String aaid, int index) {
		if (pagedAuthenticators == null || aaid == null) return false;
		// If the target index already holds the authenticator, nothing moves and true is returned.
		PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(index);
		if (pagedAuthenticator != null && 
				pagedAuthenticator.authenticator.getAaid().equals(aaid)) {
			return true;
		}
		Entry<Integer, PagedUIAuthenticator> entry = findEntryByAaid (aaid);
		if (entry == null) return false;
		// Reordering does not refresh the pager; the new order shows after the next
		// notifyDataSetChanged.
		swapEntries(pagedAuthenticator, entry, index);
		return true;
	}

	private void swapEntries(PagedUIAuthenticator pagedAuthenticator,
			Entry<Integer, PagedUIAuthenticator> entry, int index) {
		// Both removals must precede the puts, or a removal would delete a mapping just written.
		// Example: A at 0, B at 2, moving B to 0 leaves B at 0 and A at 2.
		if (pagedAuthenticator != null) pagedAuthenticators.remove(index);
		pagedAuthenticators.remove(entry.getKey());
		// When the target index was empty, nothing takes the found entry's old key, which then
		// disappears.
		if (pagedAuthenticator != null) pagedAuthenticators.put(entry.getKey(), pagedAuthenticator);
		pagedAuthenticators.put(index, entry.getValue());
	}

	/**
	 * Specifies which position to insert this set of authenticators, based on the factor of the authenticator.
	 * @param factors factors of the authenticators position required
	 * @param index Which position to insert this set of authenticators.
	 * @return {@code true} if the authenticator was found otherwise {@code} false
	 */
	public boolean setPosition(AuthenticatorInstance.Factor[] factors, int index) {
		if (pagedAuthenticators == null || factors == null) return false;
		PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(index);
		if (pagedAuthenticator != null && 
				matchesFactors(pagedAuthenticator, factors)) {
			return true;
		}
		Entry<Integer, PagedUIAuthenticator> entry = findEntryByFactors (factors);
		if (entry == null) return false;
		swapEntries(pagedAuthenticator, entry, index);
		return true;
	}
	
	public boolean setPosition(String[] aaids, int index) {
		if (pagedAuthenticators == null || aaids == null) return false;
		PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(index);
		if (pagedAuthenticator != null && 
				matchesAaids(pagedAuthenticator, aaids)) {
			return true;
		}
		Entry<Integer, PagedUIAuthenticator> entry = findEntryByAaids (aaids);
		if (entry == null) return false;
		swapEntries(pagedAuthenticator, entry, index);
		return true;
	}

	/**
	 * Returns the position of the factor selected.   If no valid factor is returned, a value of -1 is returned.
	 * A factor is used to authenticate the user, such as a something they are, have or know.
	 * @param factor factor to check the position of required.
	 * @return Position of factor selected
	 */
	public int getPosition(AuthenticatorInstance.Factor factor) {
		if (pagedAuthenticators == null || factor == null) return -1;
		Set<Entry<Integer, PagedUIAuthenticator>> entries = pagedAuthenticators.entrySet();
		for (Entry<Integer, PagedUIAuthenticator> entry: entries) {
			// Only each page's own authenticator is checked, not the rest of its group.
			if (UIHelper.getFactor(entry.getValue().authenticator) == factor) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * Specifies the position of the authenticator factor selected, and the position of where to insert the factor.
	 * @param factor Determines the authenticator factor to show
	 * @param index Which position to insert this authenticator.
	 * @return {@code true} if the authenticator factor was found otherwise {@code} false
	 */
	public boolean setPosition(AuthenticatorInstance.Factor factor, int index) {
		if (pagedAuthenticators == null || factor == null) return false;
		PagedUIAuthenticator pagedAuthenticator = pagedAuthenticators.get(index);
		if (pagedAuthenticator != null && 
				UIHelper.getFactor(pagedAuthenticator.authenticator) == factor) {
			return true;
		}
		Entry<Integer, PagedUIAuthenticator> entry = findEntryByFactor (factor);
		if (entry == null) return false;
		swapEntries(pagedAuthenticator, entry, index);
		return true;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
		// so reordering, locking and activation changes become visible.
		return POSITION_NONE;
	}
	
	/**
	 * Update the data with a new array.
	 * @param pagedAuthenticators The paged authenticators to display.
	 */
	public void setAuthenticators(PagedUIAuthenticators pagedAuthenticators) {
		// Leaves the activated and locked flags unchanged and does not refresh the pager.
		populate(pagedAuthenticators.getPagedUIAuthenticators());
		pagedAuthenticators.isAuthentication();
	}

	/**
	 * Replaces the authenticator at the given position with the single supplied authenticator.
	 * @param pagedAuthenticators Holds the one replacement authenticator.
	 * @param position Position of the authenticator to replace.
	 * @exception IllegalArgumentException When more than one authenticator is supplied.
	 */
	public void updateAuthenticator(PagedUIAuthenticators pagedAuthenticators, int position) {
		if(pagedAuthenticators.getPagedUIAuthenticators().length>1){
			throw new IllegalArgumentException("Only one authenticator can be updated.");
		};
		
		// An unknown position changes nothing, but the pager is refreshed anyway.
		if(this.pagedAuthenticators!=null && this.pagedAuthenticators.containsKey(position)){
			this.pagedAuthenticators.remove(position);
			this.pagedAuthenticators.put(position,pagedAuthenticators.getPagedUIAuthenticators()[0]);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Locks or unlocks the pager to a single position.
	 * @param bLock {@code true} to show only the authenticator at {@code position}, {@code false} otherwise
	 * @param position Position shown while locked.
	 */
	public void setLocked(boolean bLock, int position) {
		this.locked = bLock; 
		// The position is stored even when unlocking, but it is only read while locked.
		this.lockedPosition = position;
		notifyDataSetChanged();
	}
	
	/**
	 * Indicates whether the current display has been locked
	 * @return {@code true} if the current display is locked otherwise {@code} false
	 */
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * Indicates whether the pager is currently activated
	 * @return {@code true} if the pager is activated otherwise {@code} false
	 */
	public boolean isActivated() {
		return activated;
		
		
	}
}
