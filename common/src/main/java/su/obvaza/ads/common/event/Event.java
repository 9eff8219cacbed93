/*
 * Serializable base event; each instance gets a fresh random UUID string id and a creation time
 * from TimeProvider when constructed, and neither changes afterwards.
 */
package su.obvaza.ads.common.event;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;

import su.obvaza.ads.common.time.TimeProvider;

@Getter
public class Event implements Serializable {

    private static final long serialVersionUID = -1684542267417956197L;

    protected final String id;

    protected final LocalDateTime createAt;

    public Event() {
        this.id = UUID.randomUUID().toString();
        this.createAt = TimeProvider.nowLocalDateTime();
    }
}
