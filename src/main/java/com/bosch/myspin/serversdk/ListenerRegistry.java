package com.bosch.myspin.serversdk;

import java.util.WeakHashMap;

/**
 * A registry of listeners registered on views, to which the SDK's wrapper listeners delegate
 * calls.
 */
public final class ListenerRegistry {

    /**
     * Keys are held weakly, so an entry disappears once its view is garbage collected. Values are
     * held strongly.
     */
    public final WeakHashMap viewListeners = new WeakHashMap();

    /**
     * Focus change listeners, keyed by view.
     */
    public final WeakHashMap focusListeners = new WeakHashMap();

    /**
     * Hierarchy change listeners, keyed by view.
     */
    public final WeakHashMap hierarchyListeners = new WeakHashMap();

    public static ListenerRegistry instance = null;

    /**
     * Retrieves the single instance of this registry.
     *
     * @return the current registry
     */
    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }
}
