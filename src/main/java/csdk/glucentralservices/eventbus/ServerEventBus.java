/*
 * Subscriptions live in one list guarded by its own monitor. The token that subscribe returns is
 * the Subscription object itself; unsubscribe removes it by identity, and publish passes it back
 * to its handler. Receivers are chosen while the lock is held but called after it is released.
 */
package csdk.glucentralservices.eventbus;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The process-wide in-memory bus. Publish delivers synchronously, on the publisher's thread, to a
 * snapshot of the subscriptions whose channels hold the event's channel; each handler gets its own
 * token and id, and a handler that throws does not keep the others from the event.
 */
public class ServerEventBus implements IServerEventBus {
    private static final String TAG = "ServerEventBus";
    /**
     * Created when the class loads; getShared always returns this one instance.
     */
    private static final ServerEventBus SHARED = new ServerEventBus();

    /**
     * A bare object that is never added to the list, so unsubscribing with it removes nothing.
     */
    private final Object mGlobalToken = new Object();
    /**
     * Subscribe, unsubscribe and publish all synchronize on this list.
     */
    private final List<Subscription> mSubscriptions = new ArrayList<>();

    public static IServerEventBus getShared() {
        return SHARED;
    }

    @Override
    public Object subscribe(Object ownerToken, String id, Collection<String> channels, IServerEventHandler handler) {
        Subscription subscription = new Subscription(id, channels, handler);
        synchronized (mSubscriptions) {
            mSubscriptions.add(subscription);
        }
        return subscription;
    }

    @Override
    public void unsubscribe(Object token) {
        synchronized (mSubscriptions) {
            // Subscription keeps Object's identity equals, so null, the global token or any
            // foreign object matches nothing.
            mSubscriptions.remove(token);
        }
    }

    @Override
    public void publish(Object token, Map<String, Object> event) {
        // A missing "channel" key gives null, which matches only a subscription that listed null.
        Object channel = event.get("channel");
        // Copying the matches out first lets a handler subscribe, unsubscribe or publish during
        // delivery without a ConcurrentModificationException, and other threads are not blocked
        // while handlers run.
        List<Subscription> receivers = new ArrayList<>();
        synchronized (mSubscriptions) {
            for (Subscription subscription : mSubscriptions) {
                // Subscriptions made with a null handler are publish-only and are skipped.
                if (subscription.handler != null && subscription.channels.contains(channel)) {
                    receivers.add(subscription);
                }
            }
        }
        for (Subscription subscription : receivers) {
            try {
                subscription.handler.handleEvent(this, subscription, subscription.id, event);
            } catch (Exception e) {
                Log.w(TAG, "Handler " + subscription.id + " failed on " + channel, e);
            }
        }
    }

    @Override
    public Object globalToken() {
        return mGlobalToken;
    }

    private static class Subscription {
        final String id;
        final List<String> channels;
        final IServerEventHandler handler;

        Subscription(String id, Collection<String> channels, IServerEventHandler handler) {
            this.id = id;
            this.channels = new ArrayList<>(channels);
            this.handler = handler;
        }
    }
}
