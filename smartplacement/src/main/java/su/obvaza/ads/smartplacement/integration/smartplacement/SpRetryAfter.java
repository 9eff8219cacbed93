package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import okhttp3.Headers;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Extracts the Retry-After header of a response, which the peer sends when it
 * wants the client to wait for a while before sending the next request.
 * <p>
 * The header may represent the wait as a number of seconds or as a date. In
 * both cases it is converted to a duration, so that the caller doesn't have to
 * deal with its representation further on.
 */
public final class SpRetryAfter {
    public static final String HEADER = "Retry-After";

    private SpRetryAfter() {
    }

    /**
     * @return the time to wait before retrying or null, when the response
     * didn't ask to wait
     */
    public static Duration of(Headers headers) {
        return of(headers, Instant.now());
    }

    /**
     * Passing now in as a parameter lets the date form be measured against a fixed instant.
     */
    static Duration of(Headers headers, Instant now) {
        if (headers == null) {
            return null;
        }
        String value = headers.get(HEADER);
        if (value == null || value.isBlank()) {
            return null;
        }
        // Only a non-negative integer counts as seconds, so "120" becomes two minutes. Values like
        // "-5" or "1.5" fall through to date parsing.
        long seconds = NumberUtils.toLong(value.trim(), -1);
        if (seconds >= 0) {
            return Duration.ofSeconds(seconds);
        }
        Date when = headers.getDate(HEADER);
        if (when == null) {
            // Neither seconds nor a date, we can not guess what it means
            return null;
        }
        // A date already in the past clamps to zero, so the caller may retry at once.
        Duration delay = Duration.between(now, when.toInstant());
        return delay.isNegative() ? Duration.ZERO : delay;
    }
}
