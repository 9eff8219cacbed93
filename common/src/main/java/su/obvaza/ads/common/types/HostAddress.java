package su.obvaza.ads.common.types;

import io.vavr.control.Either;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * This class represents a host and port.
 * It uses regex to check the validity of the address input into the program, and returns an error if it fails
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class HostAddress implements Serializable {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 9016600078388611412L;

    /**
     * The host is word characters, dots or hyphens only, so bracketed IPv6 and a trailing "host:"
     * fail. The port allows 1–5 digits, so "99999" still matches and needs the range check below.
     */
    private static final Pattern HOST_PORT_PATTERN = Pattern.compile(
            "^(?<host>[\\w.-]+)(:(?<port>\\d{1,5}))?$"
    );

    /**
     * The public all-args constructor skips the format and range checks; only fromString enforces
     * them.
     */
    final String host;
    final Integer port;

    /**
     * Returns the host address as a string.
     * The address is in the format "host" or "host:port" if the port is not null.
     *
     * @return the host address as a string
     */
    public String address() {
        // For example, ("db", 5432) gives "db:5432", and ("db", null) gives just "db".
        return host + (port == null ? "" : ":%s".formatted(port));
    }

    /**
     * Class represents an error that occurs when parsing a host address.
     * It is a sealed class that permits two subclasses: InvalidFormat and IllegalPortRange.
     * Each subclass represents a specific type of error.
     */
    @RequiredArgsConstructor(access = AccessLevel.PROTECTED)
    public static sealed class HostAddressError permits
            HostAddressError.InvalidFormat,
            HostAddressError.IllegalPortRange {
        private final String message;

        /**
         * This class represents an error that occurs when the format of the host address is invalid.
         */
        public static final class InvalidFormat extends HostAddressError {
            InvalidFormat() {
                super("Invalid format. Expected format: hostname:port or hostname");
            }
        }

        /**
         * Represents an error that occurs when the port of a host address is out of range.
         * This class extends the {@link HostAddressError} class.
         */
        public static final class IllegalPortRange extends HostAddressError {
            IllegalPortRange() {
                super("Port must be between 1 and 65535");
            }
        }

    }

    /**
     * Returns an Either object containing either a HostAddress error or a valid HostAddress object.
     *
     * @param address the address string to parse
     * @return an Either object containing either a HostAddress error or a valid HostAddress object
     */
    public static Either<HostAddressError, HostAddress> fromString(String address) {
        // A null address throws NullPointerException here instead of returning a Left.
        Matcher matcher = HOST_PORT_PATTERN.matcher(address);
        if (!matcher.matches()) {
            return Either.left(new HostAddressError.InvalidFormat());
        }

        String host = matcher.group("host");
        String portStr = matcher.group("port");
        // At most five digits always fit in an int, so parseInt cannot overflow here.
        Integer port = portStr != null ? Integer.parseInt(portStr) : null;

        // This rejects "0", "00000" and anything above 65535, such as "70000".
        if (port != null && (port < 1 || port > 65535)) {
            return Either.left(new HostAddressError.IllegalPortRange());
        }

        return Either.right(new HostAddress(host, port));
    }
}
