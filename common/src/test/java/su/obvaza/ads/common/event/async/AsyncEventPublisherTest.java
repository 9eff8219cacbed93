/*
 * Tests AsyncEventPublisher over a MessageQueue in the test database. A published event reaches
 * its subscribed listener later, an event whose listener throws stays queued and is tried again,
 * and events published in a transaction reach the queue only if it commits. Each test clears its
 * topic, named after the event class's canonical name. Each test also closes the publisher through
 * try-with-resources before it reads the queue.
 */
package su.obvaza.ads.common.event.async;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import su.obvaza.ads.common.TestDatabase;
import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.common.queue.MessageQueue;

class AsyncEventPublisherTest {

    static class Greeting extends Event {
        private static final long serialVersionUID = 1L;
        final String text;

        Greeting(String text) {
            this.text = text;
        }
    }

    static class Farewell extends Event {
        private static final long serialVersionUID = 1L;
    }

    @Test
    void deliversAPublishedEventToItsListener() {
        MessageQueue queue = MessageQueue.createOrOpen(TestDatabase.dataSource(), "unit_test_events");
        queue.clearTopic(Greeting.class.getCanonicalName());
        List<String> received = new CopyOnWriteArrayList<>();
        try (AsyncEventPublisher publisher = new AsyncEventPublisher(queue, 10, 2)) {
            publisher.subscribe(listener(Greeting.class, event -> received.add(event.text)));
            publisher.publish(new Greeting("hello"));

            // Delivery happens after publish returns, so the test polls for up to 10 seconds.
            await().atMost(Duration.ofSeconds(10)).until(() -> received.contains("hello"));
        }
    }

    @Test
    void keepsTheEventWhileItsListenerFails() {
        MessageQueue queue = MessageQueue.createOrOpen(TestDatabase.dataSource(), "unit_test_events");
        queue.clearTopic(Farewell.class.getCanonicalName());
        AtomicInteger attempts = new AtomicInteger();
        try (AsyncEventPublisher publisher = new AsyncEventPublisher(queue, 10, 2)) {
            publisher.subscribe(listener(Farewell.class, event -> {
                // Throws on the first two calls and succeeds on the third, so passing needs the
                // same event handed over again twice.
                if (attempts.incrementAndGet() < 3) {
                    throw new IllegalStateException("not yet");
                }
            }));
            publisher.publish(new Farewell());

            await().atMost(Duration.ofSeconds(10)).until(() -> attempts.get() >= 3);
        }
        // After close, the topic holds no message: the event was removed once the third attempt
        // succeeded.
        assertThat(queue.captureFromTopic(Farewell.class.getCanonicalName(),
                message -> MessageQueue.MessageProcessor.MessageAction.LEAVE)).isFalse();
    }

    @Test
    void sendsAnEventPublishedInATransactionOnlyOnceItCommits() {
        MessageQueue queue = MessageQueue.createOrOpen(TestDatabase.dataSource(), "unit_test_events");
        String topic = Farewell.class.getCanonicalName();
        queue.clearTopic(topic);
        TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(TestDatabase.dataSource()));
        try (AsyncEventPublisher publisher = new AsyncEventPublisher(queue, 10, 2)) {
            transaction.executeWithoutResult(status -> {
                publisher.publish(new Farewell());
                publisher.publishBatch(List.of(new Farewell()));
                // While the transaction is open, nothing has reached the queue, not even the
                // topic.
                assertThat(queue.topics()).doesNotContain(topic);
            });
            transaction.executeWithoutResult(status -> {
                publisher.publish(new Farewell());
                // Rolled back, so this event must never be sent.
                status.setRollbackOnly();
            });
        }
        List<String> sent = new CopyOnWriteArrayList<>();
        // Drains the topic, deleting each captured message, until captureFromTopic reports nothing
        // left.
        while (queue.captureFromTopic(topic, message -> {
            sent.add(message.id());
            return MessageQueue.MessageProcessor.MessageAction.DELETE;
        })) ;
        // Two messages remain: the single event and the batch event of the committed transaction;
        // the rolled-back one is absent.
        assertThat(sent).hasSize(2);
    }

    /**
     * Wraps an event type and a lambda into an EventListener so each test can subscribe in one
     * line.
     */
    private static <T extends Event> EventListener<T> listener(Class<T> type, java.util.function.Consumer<T> handler) {
        return new EventListener<>() {
            @Override
            public Class<T> getEventType() {
                return type;
            }

            @Override
            public void handle(T event) {
                handler.accept(event);
            }
        };
    }
}
