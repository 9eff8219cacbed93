/*
 * Handler for one event class, ordered against other objects by comparing hash codes.
 */
package su.obvaza.ads.common.event;

public interface EventListener<T extends Event> extends Comparable {

    Class<T> getEventType();

    void handle(final T event);

    @Override
    default int compareTo(Object o) {
        return Integer.compare(hashCode(), o.hashCode());
    }
}
