/*
 * A lazily made singleton that GtoApplication registers with LocalDataStore; each token status it
 * receives is passed on to every listener added here, in the order they were added.
 */
package com.calnelio.gtoaccess.manager;

import bridge.sdk.core.data.RegistrationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's channel to the module: relays the SDK's push-token status answers to its listeners.
 */
public class AppChannelManager implements RegistrationListener {

    private static AppChannelManager instance;

    /**
     * Copy-on-write, so a listener can remove itself during a relay without breaking the loop.
     */
    private final List<RegistrationListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized AppChannelManager getInstance() {
        if (instance == null) {
            instance = new AppChannelManager();
        }
        return instance;
    }

    public void addListener(RegistrationListener listener) {
        // A listener added twice is kept once and so is told once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistrationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notificationRegistrationTokenStatus(String token, String tokenIdentifier, String status) {
        for (RegistrationListener listener : listeners) {
            listener.notificationRegistrationTokenStatus(token, tokenIdentifier, status);
        }
    }
}
