package su.obvaza.ads.common.time;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDateTime;

import lombok.experimental.UtilityClass;

/**
 * Provides time-related operations and utilities.
 * <p>
 * The {@code TimeProvider} class is a utility class for working with time-related operations, such as getting the current time.
 * It has a private constructor to ensure that the class cannot be instantiated.
 */

@UtilityClass
public class TimeProvider {

    /**
     * Returns the system clock in UTC.
     *
     * @return The system clock in UTC.
     */
    public static Clock clock() {
        // Each call returns a fresh UTC system clock, so both "now" methods below read the same
        // UTC time base.
        return Clock.systemUTC();
    }

    /**
     * Returns the current date and time as a LocalDateTime object.
     *
     * @return the current date and time as a LocalDateTime object
     */
    public static LocalDateTime nowLocalDateTime() {
        // LocalDateTime keeps no zone, so this is the UTC wall time, not the server's local time.
        return LocalDateTime.now(clock());
    }

    /**
     * Returns the current timestamp as a {@link Timestamp} object.
     *
     * @return the current timestamp as a {@link Timestamp} object
     */
    public static Timestamp nowTimestamp() {
        return Timestamp.from(clock().instant());
    }

}
