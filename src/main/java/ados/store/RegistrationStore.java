/*
 * Persists registrations as one JSON array under a single preferences key. Each change loads the
 * whole array, edits the list and writes it back. The public methods are synchronized, so these
 * read-modify-write cycles do not interleave on one instance.
 */
package ados.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UAF registrations on this device, kept as JSON in private preferences.
 */
public class RegistrationStore {

    private static final String RECORDS = "records";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public RegistrationStore(Context context) {
        // The file name and private mode decide where the records live. Renaming the file would
        // leave existing records unread.
        preferences = context.getSharedPreferences("com.qualevik.fido.registrations", Context.MODE_PRIVATE);
    }

    /**
     * The records for an AAID, for one application when appId is given.
     */
    public synchronized UserRecord[] findEntries(String aaid, String appId) {
        List<UserRecord> result = new ArrayList<>();
        for (UserRecord record : load()) {
            // A record with a null appID matches only when appId is null, because
            // appId.equals(null) is false.
            if (record.getAaid().equals(aaid) && (appId == null || appId.equals(record.getAppID()))) {
                result.add(record);
            }
        }
        return result.toArray(new UserRecord[0]);
    }

    public synchronized void add(UserRecord record) {
        List<UserRecord> records = load();
        records.add(record);
        save(records);
    }

    /**
     * Saves a record's changed signature counter.
     */
    public synchronized void update(UserRecord record) {
        List<UserRecord> records = load();
        for (int i = 0; i < records.size(); i++) {
            // Records are matched on AAID and key id together. Every matching record is replaced,
            // and if none matches the list is saved unchanged.
            if (records.get(i).getAaid().equals(record.getAaid()) && records.get(i).getKeyID().equals(record.getKeyID())) {
                records.set(i, record);
            }
        }
        save(records);
    }

    public synchronized void remove(UserRecord record) {
        List<UserRecord> records = load();
        // The loop walks backwards, so removing an index does not shift the entries still to be
        // checked.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).getAaid().equals(record.getAaid()) && records.get(i).getKeyID().equals(record.getKeyID())) {
                records.remove(i);
            }
        }
        save(records);
    }

    public synchronized void clear() {
        // Clears the whole preferences file, not only the records key.
        preferences.edit().clear().apply();
    }

    private List<UserRecord> load() {
        String json = preferences.getString(RECORDS, null);
        // A missing key gives an empty list. The asList result is wrapped in an ArrayList because
        // add needs a growable list; the fixed-size list from asList would throw.
        return (json == null) ? new ArrayList<UserRecord>() : new ArrayList<>(Arrays.asList(gson.fromJson(json, UserRecord[].class)));
    }

    private void save(List<UserRecord> records) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next load in this process sees the new JSON.
        preferences.edit().putString(RECORDS, gson.toJson(records)).apply();
    }
}
