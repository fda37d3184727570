package ados.auth;

import java.util.List;

/**
 * Item list.
 */

public class ItemList<T extends RegistryEntryHolder> {
    /**
     * Kept as passed, not copied; getItems returns this same list.
     */
    private List<T> items;


    /**
     * Constructor.
     * @param items the items to store.
     */
    public ItemList(List<T> items) {
        this.items = items;
    }


    /**
     * Return the items stored in this list.
     * @return the items.
     */
    public List<T> getItems() {
        return items;
    }
}
