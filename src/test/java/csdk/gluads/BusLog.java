/*
 * Subscribes to the shared ServerEventBus under the name "@test" for the given channels and copies
 * each delivered event into events, so tests can read actions and their data later. The static
 * publish sends a map with channel, action and data under the bus's global token. close() must be
 * called, because the shared bus outlives each test and would keep feeding this log.
 */
package csdk.gluads;

import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: records what is published on some bus channels, and publishes as another SDK part would. */
public class BusLog {
    public final List<Map<String, Object>> events = new ArrayList<>();
    private final Object mToken;

    public BusLog(String... channels) {
        // Each event is copied into a new HashMap on arrival, so later changes to the bus's own
        // map do not show here.
        mToken = ServerEventBus.getShared().subscribe(this, "@test", Arrays.asList(channels),
                (bus, token, id, event) -> events.add(new HashMap<>(event)));
    }

    /** "action" of every recorded event, in order. */
    public List<Object> actions() {
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> e : events) {
            actions.add(e.get("action"));
        }
        return actions;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> data(String action) {
        // Returns the data of the first event with this action; later events with the same action
        // are never returned, and null means none was seen.
        for (Map<String, Object> e : events) {
            if (action.equals(e.get("action"))) {
                return (Map<String, Object>) e.get("data");
            }
        }
        return null;
    }

    public void close() {
        ServerEventBus.getShared().unsubscribe(mToken);
    }

    public static void publish(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("data", data);
        ServerEventBus.getShared().publish(ServerEventBus.getShared().globalToken(), event);
    }
}
