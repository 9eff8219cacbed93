/*
 * A table-backed message queue. Producers insert serialized bodies as rows tagged with a topic
 * name. Consumers call captureFromTopic repeatedly; each call locks the oldest row of a topic,
 * hands it to a processor, and deletes it only if the processor asks. Instances come only from
 * createOrOpen, which migrates the table first, and each instance fixes its SQL text in Queries.
 */
package su.obvaza.ads.common.queue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.datasource.DataSourceUtils;

@Slf4j
public final class MessageQueue
{
    private final DataSource dataSource;

    private final Queries queries;

    /**
     * Prefixes the name, so queue "orders" maps to table message_queue_orders. A failed migration
     * surfaces here as IllegalStateException, so no instance is returned without its table.
     */
    public static MessageQueue createOrOpen(DataSource dataSource, String queueName) {
        final String tableName = "message_queue_" + queueName;
        if (!new Migrator(dataSource).migrate(tableName)) {
            throw new IllegalStateException("Can not create the message queue " + tableName);
        }
        return new MessageQueue(dataSource, tableName);
    }

    private MessageQueue(DataSource dataSource, String queueName) {
        this.dataSource = dataSource;
        queries = new Queries(queueName);
    }

    /**
     * Inserts one row on its own connection and returns true only when exactly one row was
     * written; SQL errors are logged and returned as false.
     */
    public boolean publicIntoTopic(final String topicName, final Message message) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stamt = conn.prepareStatement(queries.INSERT)
        ) {
            stamt.setString(1, message.id());
            stamt.setString(2, topicName);
            stamt.setBytes(3, Serializer.serialize(message.body()));
            stamt.setTimestamp(4, message.createAt());

            return stamt.executeUpdate() == 1;
        } catch (SQLException ex) {
            log.error("", ex);
            return false;
        }
    }

    /**
     * Null or empty input does nothing. The connection comes through DataSourceUtils, so the batch
     * joins a Spring-managed transaction if one is active. Unlike the single-message overload, any
     * failure is thrown as MessageQueueException.
     */
    public void publicIntoTopic(final String topicName, final Collection<? extends Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        Connection conn = null;

        try {
            conn = DataSourceUtils.getConnection(dataSource);

            try (PreparedStatement stmt = conn.prepareStatement(queries.INSERT)) {
                for (Message message : messages) {
                    stmt.setString(1, message.id());
                    stmt.setString(2, topicName);
                    stmt.setBytes(3, Serializer.serialize(message.body()));
                    stmt.setTimestamp(4, message.createAt());

                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        } catch (Exception ex) {
            throw new MessageQueueException("Failed to publish messages into topic " + topicName, ex);
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
        }
    }

    /**
     * Handles at most one message per call. Returns true whenever a row was selected, even if
     * processing then failed; false means no unlocked row or no connection.
     */
    public <T extends Serializable> boolean captureFromTopic(final String topicName,
                                                             final MessageProcessor<T> messageProcessor)
    {
        boolean hasMessage = false;

        try (Connection conn = dataSource.getConnection()) {
            try {
                // Manual commit keeps the FOR UPDATE lock until commit or rollback, so other
                // consumers skip this row while the processor runs.
                conn.setAutoCommit(false);

                try (PreparedStatement stamtSelect = conn.prepareStatement(queries.CAPTURE);
                     PreparedStatement stamtDelete = conn.prepareStatement(queries.DELETE)
                ) {
                    stamtSelect.setString(1, topicName);

                    try (ResultSet resultSet = stamtSelect.executeQuery())  {
                        if (resultSet.next()) {
                            hasMessage = true;

                            String id = resultSet.getString("id");
                            byte[] messageBytes = resultSet.getBytes("message");
                            Timestamp createAt = resultSet.getTimestamp("create_time");
                            T body = (T) Serializer.deserialize(messageBytes);
                            Message<T> message = new Message<>(id, body, createAt);

                            MessageProcessor.MessageAction resultProcess = messageProcessor.process(message);

                            // Only DELETE removes the row; with LEAVE the commit just releases the
                            // lock, and a later call captures the same message again.
                            if (resultProcess == MessageProcessor.MessageAction.DELETE) {
                                stamtDelete.setString(1, message.id());
                                stamtDelete.executeUpdate();
                            }
                        }
                    }
                }

                conn.commit();
            } catch (Exception ex) {
                // Any failure, including one thrown by the processor, undoes the delete and
                // unlocks the row, leaving the message queued; it is logged only at debug level.
                conn.rollback();
                log.debug("", ex);
            }
        } catch (SQLException ex) {
            log.debug("", ex);
        }

        return hasMessage;
    }

    /**
     * True on any successful statement, even when the topic had no rows; false only on an SQL
     * error.
     */
    public boolean clearTopic(String topicName) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stamt = conn.prepareStatement(queries.DELETE_TOPIC)
        ) {
            stamt.setString(1, topicName);

            return stamt.executeUpdate() >= 0;
        } catch (SQLException ex) {
            log.error("", ex);
            return false;
        }
    }

    /**
     * Topics that currently hold at least one row; on an SQL error the set holds only the names
     * read before it.
     */
    public Set<String> topics() {
        Set<String> topics = new HashSet<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stamt = conn.prepareStatement(queries.TOPIC_LIST);
             ResultSet resultSet = stamt.executeQuery()
        ) {
            while (resultSet.next()) {
                topics.add(resultSet.getString("topic_name"));
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }

        return topics;
    }

    /**
     * Runs while the captured row is locked; the returned action decides whether the message is
     * removed or stays.
     */
    @FunctionalInterface
    public interface MessageProcessor<T extends Serializable> {
        MessageAction process(Message<T> message);

        enum MessageAction {
            DELETE,
            LEAVE
        }
    }

    /**
     * The table name is embedded in double quotes, so it is used exactly as written, case
     * included; only ids and topic names are bound parameters.
     */
    private static class Queries {
        final String INSERT;
        final String CAPTURE;
        final String DELETE;
        final String TOPIC_LIST;
        final String DELETE_TOPIC;

        public Queries(final String queueName) {
            INSERT = "INSERT INTO \"%s\" (id, topic_name, message, create_time) VALUES (?, ?, ?, ?)".formatted(queueName);
            // Locks the oldest message of the topic, skipping rows already locked by other consumers
            CAPTURE = ("SELECT id, message, create_time " +
                        "FROM \"%s\" " +
                        "WHERE topic_name = ? " +
                        "ORDER BY create_time " +
                        "LIMIT 1 " +
                        "FOR UPDATE SKIP LOCKED").formatted(queueName);
            DELETE = "DELETE FROM \"%s\" WHERE id = ?".formatted(queueName);
            TOPIC_LIST = "SELECT DISTINCT(topic_name) FROM \"%s\"".formatted(queueName);
            DELETE_TOPIC = "DELETE FROM \"%s\" WHERE topic_name = ?".formatted(queueName);
        }
    }
}
