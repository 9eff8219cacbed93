/*
 * Subscribes every EventListener bean to the EventPublisher when the configuration is constructed.
 */
package su.obvaza.ads.application.config;

import java.util.List;

import org.springframework.context.annotation.Configuration;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.common.event.EventPublisher;

@Configuration
public class EventListenersConfig {

    public EventListenersConfig(EventPublisher publisher, List<EventListener> listenerBeans) {
        // This runs during context startup in constructor order, so only listener beans present in
        // the context at that point are subscribed.
        listenerBeans.forEach(listener -> publisher.subscribe(listener));
    }
}
