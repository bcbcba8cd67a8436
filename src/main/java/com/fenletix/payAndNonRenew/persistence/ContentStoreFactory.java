package com.fenletix.payAndNonRenew.persistence;

/**
 * Holds the process's one content store, chosen by AppDelegate.
 */
public class ContentStoreFactory {
    private static ContentStore store;

    public static void init(ContentStore contentStore) {
        store = contentStore;
        store.loadContent();
    }

    public static ContentStore getStore() {
        return store;
    }
}
