/*
 * A thin singleton over EventBus's default bus.
 */
package com.quabevik.libmarsview.utils.events;

import org.greenrobot.eventbus.EventBus;

/** Registers subscribers with EventBus.getDefault(), each once. */
public class EventRegistry {
    private static final EventRegistry INSTANCE = new EventRegistry();

    public static EventRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        // EventBus throws when a subscriber is registered twice, so the check makes repeated calls
        // harmless.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
