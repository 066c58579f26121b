package csdk.gluads.eventbus;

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

/**
 * Wraps the central services event bus. It falls back to a bus that does nothing when that library
 * is not on the class path at run time.
 */
public abstract class GluEventBus {

    /**
     * An instance of {@link GluEventBus} which does not publish or subscribe any events.
     */
    public final static GluEventBus DISCONNECTED = new DisconnectedEventBus();

    /**
     *  A shared event bus instance.
     *  It will be a real one if event bus implementation is available at run-time, disconnected otherwise.
     */
    public final static GluEventBus SHARED = createEventBus();

    /**
     * A global token.
     */
    public final static Object GLOBAL_TOKEN = SHARED.globalToken();

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * One shared set of the four Event keys. Every Event returns it from keySet.
     */
    private static final Set<String> KEYS = createKeys();

    /**
     * Creates a shared event bus. If event bus implementation is available at run-time
     * it will return real implementation, disconnected otherwise.
     *
     * @return shared event bus instance.
     */
    private static GluEventBus createEventBus() {
        // Returning DISCONNECTED depends on it being declared above SHARED. Static fields
        // initialize in textual order, so otherwise this would return null.
        try {
            // Only NoClassDefFoundError falls back. Any other failure here escapes static
            // initialization as ExceptionInInitializerError.
            return new RealEventBus(ServerEventBus.getShared());
        } catch (NoClassDefFoundError ignored) {
            // failed to resolve event bus at run-time. Return dummy.
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> set = new HashSet<>();
        set.add(EVT_CHANNEL);
        set.add(EVT_ACTION);
        set.add(EVT_SENDER);
        set.add(EVT_DATA);

        return set;
    }

    /**
     * Subscribes a new client to receive events from specified channels.
     *
     * @param token    client token. Used to unsubscribe the client.
     * @param id       client identifier.
     * @param channels client channels, e.g. {@code ["#myRoom", "#playerUpdates"]}.
     * @param handler  events handler.
     * @return a subscription token.
     */
    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler);

    /**
     * Unsubscribes a client.
     *
     * @param token a token returned by {@link #subscribe}.
     */
    public abstract void unsubscribe(Object token);

    /**
     * Publishes an event
     *
     * @param token subscription token.
     * @param e     event to send.
     */
    public abstract void publish(Object token, Event e);

    /**
     * Returns flag indicating that event bus has real implementation,
     * not just a dummy which eats all posted events.
     * @return {@code true} if real implementation available, {@code false} stub otherwise.
     */
    public abstract boolean isConnected();

    /**
     * @return a global token.
     */
    protected abstract Object globalToken();

    //region event handler

    /**
     * Describes an event handler interface
     */
    public interface IEventHandler {
        /**
         * Handles the event.
         *
         * @param eventBus event bus associated with the event.
         * @param token    client token returned by {@link #subscribe}
         * @param id       client identifier specified in {@link #subscribe}
         * @param event    the event to handle
         */
        void handleEvent(GluEventBus eventBus, Object token, String id, Event event) throws Exception;
    }

    //endregion
    //region dummy event bus

    private static class DisconnectedEventBus extends GluEventBus {

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Tells the handler right away that it is unsubscribed, on channel "#me" with null
            // data. A failing handler is logged, not rethrown. The returned token is always null.
            if (handler != null) try {
                Event e = new Event("#me", "unsubscribed", "@eb.disconnected", null);
                handler.handleEvent(this, token, id, e);
            } catch (Exception ex) {
                Log.e(DisconnectedEventBus.class.getSimpleName(), "Failed to destroy handler", ex);
            }
            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object token, Event event) {
        }

        @Override
        protected Object globalToken() {
            // The global token is the bus instance itself.
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }
    }

    //endregion
    //region real event bus

    private static class RealEventBus extends GluEventBus {

        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, final IEventHandler handler) {
            // A null handler gives a null server handler.
            final IServerEventHandler serverHandler = handler != null ? new IServerEventHandler() {
                @Override
                public void handleEvent(IServerEventBus serverEventBus, Object subscriptionToken, String subscriberId, Map<String, Object> serverEvent) throws Exception {
                    // A null server map arrives as a null Event. Fields of the wrong type throw
                    // ClassCastException in the casts below.
                    Event e = null;
                    if (serverEvent != null) {
                        e = new Event();
                        e.channel = (String)serverEvent.get(EVT_CHANNEL);
                        e.action = (String)serverEvent.get(EVT_ACTION);
                        e.sender = (String)serverEvent.get(EVT_SENDER);
                        e.data = (Map<String, Object>) serverEvent.get(EVT_DATA);
                    }
                    handler.handleEvent(RealEventBus.this, subscriptionToken, subscriberId, e);
                }
            } : null;

            return mEventBus.subscribe(token, id, channels, serverHandler);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, Event e) {
            // Event is passed as-is; the server bus reads it as a Map through get and entrySet.
            mEventBus.publish(token, e);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }

    //endregion
    //region event structure

    public static class Event implements Map<String, Object> {
        /**
         * A read-only Map view over four public fields, so an Event can go to the server bus as a
         * plain map. Change the fields directly; put and remove throw.
         */
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        // region Map

        @Override
        public int size() {
            // Always 4, even when fields are null, so isEmpty is always false.
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // True for the four key names even when that field is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            // Null and unknown keys give null, the same as a field that holds null.
            if(key == null) return null;

            if(key.equals(EVT_CHANNEL)) return channel;
            if(key.equals(EVT_ACTION)) return action;
            if(key.equals(EVT_SENDER)) return sender;
            if(key.equals(EVT_DATA)) return data;

            return null;
        }

        @Override
        public Object put(@NonNull String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ?> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NonNull
        public Set<String> keySet() {
            return KEYS;
        }

        @Override
        @NonNull
        public Collection<Object> values() {
            // Order is channel, action, sender, data. Null fields appear as null elements.
            return Arrays.asList(channel, action, sender, data);
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A new set is built on each call. The entries are immutable, so setValue throws and
            // cannot write back to the fields.
            Set<Map.Entry<String, Object>> set = new HashSet<>();
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

            return set;
        }

        //endregion
    }

    //endregion
}
