/*
 * Receives each published event together with the bus, its own subscription token and its id.
 */
package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler {
    void handleEvent(IServerEventBus bus, Object token, String id, Map<String, Object> event) throws Exception;
}
