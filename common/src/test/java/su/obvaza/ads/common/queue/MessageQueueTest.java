/*
 * Tests MessageQueue on a table in the test database: capture order, the LEAVE and DELETE actions,
 * batch publishing with clearing, and exact matching of topic names. Each test instance gets a
 * random topic, so rows from other runs do not interfere.
 */
package su.obvaza.ads.common.queue;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import su.obvaza.ads.common.TestDatabase;

class MessageQueueTest {

    private final MessageQueue queue = MessageQueue.createOrOpen(TestDatabase.dataSource(), "unit_test");
    private final String topic = "topic-" + UUID.randomUUID();

    @Test
    void capturesTheOldestMessageFirstAndDeletesItOnlyWhenAsked() {
        // The message published first carries the later timestamp, so the capture order below
        // shows that it follows timestamps, not insertion.
        queue.publicIntoTopic(topic, new Message<>("b-" + topic, "second", Timestamp.from(Instant.parse("2026-01-02T00:00:00Z"))));
        queue.publicIntoTopic(topic, new Message<>("a-" + topic, "first", Timestamp.from(Instant.parse("2026-01-01T00:00:00Z"))));

        List<String> seen = new ArrayList<>();
        // LEAVE keeps the message, so the next capture sees "first" again. DELETE then removes it
        // and lets "second" come up, giving first, first, second.
        assertThat(queue.<String>captureFromTopic(topic, message -> {
            seen.add(message.body());
            return MessageQueue.MessageProcessor.MessageAction.LEAVE;
        })).isTrue();
        queue.<String>captureFromTopic(topic, message -> {
            seen.add(message.body());
            return MessageQueue.MessageProcessor.MessageAction.DELETE;
        });
        queue.<String>captureFromTopic(topic, message -> {
            seen.add(message.body());
            return MessageQueue.MessageProcessor.MessageAction.DELETE;
        });

        assertThat(seen).containsExactly("first", "first", "second");
        // Both messages are deleted, so capture now returns false.
        assertThat(queue.captureFromTopic(topic, message -> MessageQueue.MessageProcessor.MessageAction.DELETE)).isFalse();
    }

    @Test
    void publishesABatchAndClearsTheTopic() {
        queue.publicIntoTopic(topic, List.of(Message.create("one"), Message.create("two")));
        assertThat(queue.topics()).contains(topic);

        // Clearing removes the topic from topics() as well as its messages.
        assertThat(queue.clearTopic(topic)).isTrue();

        assertThat(queue.topics()).doesNotContain(topic);
        assertThat(queue.captureFromTopic(topic, message -> MessageQueue.MessageProcessor.MessageAction.DELETE)).isFalse();
    }

    @Test
    void takesATopicNameAsItIsAndNotAsAPattern() {
        String suffix = UUID.randomUUID().toString();
        queue.publicIntoTopic("tx" + suffix, Message.create("other"));

        // A LIKE pattern would match the underscore to any one character, such as the x. Returning
        // false shows that names are compared exactly.
        assertThat(queue.captureFromTopic("t_" + suffix, message -> MessageQueue.MessageProcessor.MessageAction.DELETE)).isFalse();
        // Clearing the t_ topic must leave the tx topic in place.
        queue.clearTopic("t_" + suffix);

        assertThat(queue.topics()).contains("tx" + suffix);
        queue.clearTopic("tx" + suffix);
    }
}
