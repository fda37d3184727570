package ados.auth;

import ados.logging.Logger;
import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of AAIDs handled by the same authenticator manager.
 */
public class AuthenticatorSet {

    /**
     * Enumeration for the type of operation to be performed by the set.
     */
    public enum OperationType {
        NonTransactionOperation, TransactionOperation
    }

    /**
     * List of AAIDs in the set.
     */
    private List<String> aaids = new ArrayList<>();
    /**
     * The authenticator manager holding the authenticators.
     */
    private AuthenticatorSource manager;

    /**
     * The AAID that handles the transaction, if any.
     */
    private String selectedAaid;


    private Map<String, ChosenEntry> entriesByAaid = new HashMap<>();

    public enum UiMode {
        FRAGMENT,
        CONTROLLER
    }

    public class ChosenEntry {

        private final String name;
        private final UiMode mode;

        public ChosenEntry(String aName, UiMode aMode) {
            name = aName;
            mode = aMode;
        }

        public String getName() {
            return name;
        }

        public UiMode getMode() {
            return mode;
        }
    }

    /**
     * Build the manager-specific authenticator sets from the set of authenticator info from the server, grouped
     * by the managers of their entries in the AuthenticatorStore and sorted by manager type priority. For
     * transaction operations the AAID that handles the transaction is chosen.
     *
     * @param authenticatorInfos The set of authenticator info objects from the server.
     * @param type               The operation type
     * @return The list of authenticator sets.
     */
    public static List<AuthenticatorSet> buildSets(Authenticator[] authenticatorInfos, OperationType type) {
        Map<String, AuthenticatorSet> setByManagerId = new HashMap<>();

        if (authenticatorInfos != null) {
            for (Authenticator info : authenticatorInfos) {
                AuthenticatorEntry entry = AuthenticatorStore.getInstance().getEntry(info.getAaid());
                //look up the set based on manager name
                //or else create one and put it in the map
                AuthenticatorSet set = setByManagerId.get(entry.getAuthenticatorManager().getClientId());
                if (set == null) {
                    set = new AuthenticatorSet();
                    set.manager = entry.getAuthenticatorManager();
                    setByManagerId.put(entry.getAuthenticatorManager().getClientId(), set);
                }
                set.aaids.add(info.getAaid());
            }
        }

        //sort it

        List<AuthenticatorSet> result = new ArrayList<>();
        result.addAll(setByManagerId.values());
        Collections.sort(result, new Comparator<AuthenticatorSet>() {
            @Override
            public int compare(AuthenticatorSet set1, AuthenticatorSet set2) {
                return ((Integer) set1.getManager().getType().getPriority()).compareTo(set2.getManager().getType().getPriority());
            }
        });

        //only apply the transaction logic for the transaction operations
        if (type == OperationType.TransactionOperation) {
            chooseTransactionAaid(result);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Chosen authenticator set: ");
        for (AuthenticatorSet set : result) {
            builder.append(set.toString());
            builder.append(" ");
        }
        Logger.debug(builder.toString());

        return result;
    }


    private static void chooseTransactionAaid(List<AuthenticatorSet> sets) {
        for (int setIndex = sets.size() - 1; setIndex >= 0; setIndex--) {
            AuthenticatorSet set = sets.get(setIndex);
            for (int aaidIndex = set.aaids.size() - 1; aaidIndex >= 0; aaidIndex--) {
                String aaid = set.aaids.get(aaidIndex);
                if (AuthenticatorStore.getInstance().getAuthenticator(aaid).getTcDisplay() != 0) {
                    set.selectedAaid = aaid;
                    break;
                }
            }
            if (set.getSelectedAaid() != null) {
                break;
            }
        }
    }


    public String getValueFor(String aaid) {
        return entriesByAaid.get(aaid) != null ? entriesByAaid.get(aaid).getName() : null;
    }

    public void clearEntries() {
        for (ChosenEntry entry : entriesByAaid.values()) {
            AuthenticatorInstance.InstanceHelper.destroyInstance(entry.getName());
        }
        entriesByAaid.clear();
    }

    public void putEntry(String aaid, String name, UiMode uiMode) {
        entriesByAaid.put(aaid, new ChosenEntry(name, uiMode));
    }

    public UiMode getUiMode(String aaid) {
        return entriesByAaid.get(aaid) != null ? entriesByAaid.get(aaid).getMode() : null;
    }


    public String[] getAaids() {
        return aaids.toArray(new String[aaids.size()]);
    }

    public AuthenticatorSource getManager() {
        return manager;
    }

    public String getSelectedAaid() {
        return selectedAaid;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Authenticator Manager: ");
        builder.append(manager.getClientId());
        builder.append(". AAIDs: ");
        for (String aaid : aaids) {
            builder.append(aaid);
            builder.append(" ");
            if ((selectedAaid != null) && (aaid.equals(selectedAaid))) {
                builder.append("(handles transaction) ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
