package ados.auth;

/**
 * Interface supported by storage mechanisms capable of persisting
 * mobile identifiers (MIDs) per AAID.
 */
public interface MidStore {

    /**
     * Store the MID for the given AAID.
     *
     * @param aaid The AAID.
     * @param mid The MID.
     */
    void putMid(String aaid, String mid);

    /**
     * Get the MID for the given AAID, if known.
     *
     * @param aaid The AAID.
     * @return The MID, or null if there is no entry.
     */
    String getMid(String aaid);
}
