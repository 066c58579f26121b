package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

public interface IServerEventBus {
    /** Returns a new subscription token; with a null handler the token is good only for publishing. */
    Object subscribe(Object ownerToken, String id, Collection<String> channels, IServerEventHandler handler);

    /** A null or unknown token does nothing. */
    void unsubscribe(Object token);

    void publish(Object token, Map<String, Object> event);

    Object globalToken();
}
