/*
 * Checks the shared event bus through two facades, the ads GluEventBus and the analytics one,
 * which reach the same subscribers: whatever one publishes, the other's handlers receive. The
 * tests cover channel filtering, unsubscribing, handlers that throw or unsubscribe during
 * delivery, and a reply published from inside a handler. Each test uses its own channels, so the
 * subscriptions it leaves on the shared bus do not fire in the others.
 */
package csdk.glucentralservices.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.eventbus.GluEventBus.Event;

/** The bus as both SDKs reach it: through their GluEventBus facades. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventBusTest {
    private final GluEventBus ads = GluEventBus.SHARED;
    private final com.nordanix.plugins.gluanalytics.eventbus.GluEventBus analytics =
            com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.SHARED;

    @Test
    public void deliversOnItsChannelOnlyUntilUnsubscribed() {
        final List<Event> received = new ArrayList<>();
        final List<Object> tokens = new ArrayList<>();
        // The handler is passed the token that subscribe returns and the id given here.
        Object token = ads.subscribe(GluEventBus.GLOBAL_TOKEN, "@test", Collections.singletonList("#test.a"),
                new GluEventBus.IEventHandler() {
                    @Override
                    public void handleEvent(GluEventBus bus, Object t, String id, Event event) {
                        assertEquals("@test", id);
                        tokens.add(t);
                        received.add(event);
                    }
                });
        Map<String, Object> data = Collections.<String, Object>singletonMap("k", "v");
        analytics.publish(analytics.GLOBAL_TOKEN,
                new com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.Event("#test.a", "go", "@sender", data));
        // This is published on a channel nobody here subscribed to, so only the first event is
        // received.
        analytics.publish(analytics.GLOBAL_TOKEN,
                new com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.Event("#test.b", "go", null, null));
        assertEquals(1, received.size());
        Event e = received.get(0);
        assertEquals("#test.a", e.channel);
        assertEquals("go", e.action);
        assertEquals("@sender", e.sender);
        // Channel, action, sender and data all arrive from the analytics facade equal to what was
        // sent.
        assertEquals(data, e.data);
        assertSame(token, tokens.get(0));

        ads.unsubscribe(token);
        // After unsubscribe the handler hears nothing, even for a publish made with its old token.
        ads.publish(token, new Event("#test.a", "go", null, null));
        assertEquals(1, received.size());
        // A second unsubscribe of the same token, and one with null, must not throw.
        ads.unsubscribe(token);
        ads.unsubscribe(null);
    }

    @Test
    public void throwingOrLeavingHandlersDoNotStopTheOthers() {
        final List<String> calls = new ArrayList<>();
        ads.subscribe(null, "@throws", Collections.singletonList("#test.c"), new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, Event event) {
                calls.add(id);
                throw new UnsupportedOperationException(event.action);
            }
        });
        ads.subscribe(null, "@leaves", Collections.singletonList("#test.c"), new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, Event event) {
                calls.add(id);
                // Leaves the bus mid-delivery, using the token handed to it.
                bus.unsubscribe(token);
            }
        });
        ads.subscribe(null, "@last", Collections.singletonList("#test.c"), new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, Event event) {
                calls.add(id);
            }
        });
        ads.publish(null, new Event("#test.c", "reconfigure", null, null));
        // Handlers run in subscription order. The throw is contained, so later handlers still run,
        // and @last is still reached after @leaves removed itself.
        assertEquals(List.of("@throws", "@leaves", "@last"), calls);
        calls.clear();
        ads.publish(null, new Event("#test.c", "again", null, null));
        // On the next publish @leaves is gone and only the other two run.
        assertEquals(List.of("@throws", "@last"), calls);
    }

    @Test
    public void replyPublishedFromAHandlerReachesItsSubscriber() {
        final List<String> replies = new ArrayList<>();
        analytics.subscribe(null, "@sdk", Collections.singletonList("#test.cmd"),
                new com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.IEventHandler() {
                    @Override
                    public void handleEvent(com.nordanix.plugins.gluanalytics.eventbus.GluEventBus bus, Object token,
                                            String id, com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.Event e) {
                        // Publishing from inside a handler is allowed; the reply goes to
                        // #test.evt, where the ads-side handler records it.
                        bus.publish(token, new com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.Event(
                                "#test.evt", e.action + "Reply", "@sdk", null));
                    }
                });
        ads.subscribe(null, "@host", Collections.singletonList("#test.evt"), new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus bus, Object token, String id, Event event) {
                replies.add(event.action);
            }
        });
        ads.publish(null, new Event("#test.cmd", "getConfig", "@host", null));
        // The reply has arrived by the time the outer publish returns, so the nested delivery
        // completes within it.
        assertEquals(List.of("getConfigReply"), replies);
        assertTrue(ads.isConnected() && analytics.isConnected());
    }
}
