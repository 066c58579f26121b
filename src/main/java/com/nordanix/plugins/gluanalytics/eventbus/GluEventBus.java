/*
 * Hides the shared server event bus behind a small abstract API, choosing at class load between a
 * forwarding implementation and a no-op one. createEventBus tries ServerEventBus.getShared and
 * falls back to DISCONNECTED when that class cannot be loaded, so SHARED and GLOBAL_TOKEN are
 * fixed for the process. Outgoing events are Event objects, a read-only Map view over four fields,
 * so they can be published to the server bus as they are. Incoming map events are rebuilt into
 * Event objects before they reach an IEventHandler.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.support.annotation.NonNull;
import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {

    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    /**
     * Must stay below DISCONNECTED. Static fields initialize in textual order, and createEventBus
     * may return DISCONNECTED, which would still be null if it were declared later.
     */
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Derived from SHARED. It is the server bus's global token when connected, and the
     * DisconnectedEventBus instance itself otherwise.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();


    public abstract Object subscribe(final Object senderToken, final String handlerID, final Collection<String> channels, final IEventHandler handler);

    public abstract void unsubscribe(final Object senderToken);

    public abstract void publish(final Object senderToken, final Event eventData);


    public abstract boolean isConnected();

    protected abstract Object globalToken();

    private static GluEventBus createEventBus() {
        try {
            final IServerEventBus bus = ServerEventBus.getShared();
            return new RealEventBus(bus);
        } catch (NoClassDefFoundError ncdfe) {
            // GluCentralServices plugin not being used
            return DISCONNECTED;
        }
    }

    /**
     * Map keys under which an Event exposes its fields. The same names are read back from incoming
     * server events.
     */
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    private static Set<String> createKeys() {
        Set<String> result = new HashSet<>();
        result.add(EVT_CHANNEL);
        result.add(EVT_ACTION);
        result.add(EVT_SENDER);
        result.add(EVT_DATA);
        return result;
    }

    private static final Set<String> KEYS = createKeys();


    public static interface IEventHandler {
        void handleEvent(final GluEventBus eventBus, final Object senderToken, final String handlerID, final Event eventData) throws Exception;
    }

    /**
     * Fields are public and mutable, but the Map view is read-only: put, remove, putAll and clear
     * throw UnsupportedOperationException. keySet always holds the four keys, so size is 4 and
     * isEmpty is false even when every field is null.
     */
    public static class Event implements Map<String,Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String,Object> data;

        public Event() {}

        public Event(final String channel, final String action, final String sender, final Map<String,Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }


        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // Membership depends only on the key name, so a key whose field is null still counts
            // as present.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            // A null or unknown key yields null, which looks the same as a known key whose field
            // is null.
            if (key == null) return null;

            if (key.equals(EVT_CHANNEL)) {
                return this.channel;
            } else if (key.equals(EVT_ACTION)) {
                return this.action;
            } else if (key.equals(EVT_SENDER)) {
                return this.sender;
            } else if (key.equals(EVT_DATA)) {
                return this.data;
            } else {
                return null;
            }
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ?> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public Set<String> keySet() {
            // Returns the shared KEYS set itself, which every Event uses, so callers must not
            // modify it.
            return KEYS;
        }

        @NonNull
        @Override
        public Collection<Object> values() {
            // Values come in the fixed order channel, action, sender, data, with nulls included.
            // So containsValue(null) is true whenever any field is null.
            return Arrays.asList(channel, action, sender, data);
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A new set is built on each call. Its entries are immutable snapshots, so a later
            // field change does not show in them.
            Set<Entry<String, Object>> result = new HashSet<>();
            result.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            result.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            result.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            result.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return result;
        }
    }

    private static class DisconnectedEventBus extends GluEventBus {

        @Override
        public Object subscribe(final Object senderToken, final String handlerID, final Collection<String> channels, final IEventHandler handler) {
            // Instead of registering, it immediately delivers a #me unsubscribed event so the
            // handler can tear down. Handler exceptions are logged, not rethrown, and the null
            // token it returns is ignored by this class's unsubscribe and publish.
            if (handler != null) {
                try {
                    // directly destroy this handler
                    handler.handleEvent(this, senderToken, handlerID, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch(Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(Object senderToken) {
        }

        @Override
        public void publish(Object senderToken, Event eventData) {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        protected Object globalToken() {
            return this;
        }
    }

    private static class RealEventBus extends GluEventBus {

        private final IServerEventBus mEventBus;

        public RealEventBus(final IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public Object subscribe(final Object senderToken, final String handlerID, final Collection<String> channels, final IEventHandler handler) {
            // A null handler is passed through as null. Otherwise an adapter turns the raw map
            // into an Event and hands the handler this RealEventBus rather than the server bus.
            final IServerEventHandler serverHandler = (handler == null) ? null : new IServerEventHandler() {
                @Override
                public void handleEvent(IServerEventBus eventBus, Object senderToken, String handlerID, Map<String, Object> eventData) throws Exception {
                    Event event;
                    // A null map reaches the handler as a null Event. The casts throw
                    // ClassCastException if the server supplies other types under these keys.
                    if (eventData != null) {
                        event = new Event();
                        event.channel = (String)eventData.get(EVT_CHANNEL);
                        event.action = (String)eventData.get(EVT_ACTION);
                        event.sender = (String)eventData.get(EVT_SENDER);
                        event.data = (Map<String,Object>)eventData.get(EVT_DATA);
                    } else {
                        event = null;
                    }
                    handler.handleEvent(RealEventBus.this, senderToken, handlerID, event);
                }
            };
            return mEventBus.subscribe(senderToken, handlerID, channels, serverHandler);
        }

        @Override
        public void unsubscribe(Object senderToken) {
            mEventBus.unsubscribe(senderToken);
        }

        @Override
        public void publish(final Object senderToken, final Event eventData) {
            // Event is itself a Map<String,Object>, so it goes to the server bus without
            // conversion.
            mEventBus.publish(senderToken, eventData);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
    }
}
