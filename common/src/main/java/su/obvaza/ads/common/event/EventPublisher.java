/*
 * Contract for publishing events singly or in batches and registering listeners.
 */
package su.obvaza.ads.common.event;

import java.util.Collection;

public interface EventPublisher {

    void publish(final Event event);

    void publishBatch(final Collection<Event> events);

    void subscribe(final EventListener<? extends Event> listener);
}
