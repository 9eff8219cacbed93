/*
 * Immutable queue message holding an id, a serializable body and a creation timestamp.
 */
package su.obvaza.ads.common.queue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

import su.obvaza.ads.common.time.TimeProvider;

public record Message<T extends Serializable>(String id,
                                              T body,
                                              Timestamp createAt)
{
    /**
     * Builds a new message with a random UUID string as id and the current time from TimeProvider.
     */
    public static <T extends Serializable> Message<T> create(T messageBody) {
        return new Message<>(UUID.randomUUID().toString(), messageBody, TimeProvider.nowTimestamp());
    }
}
