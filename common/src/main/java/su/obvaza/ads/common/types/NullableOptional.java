package su.obvaza.ads.common.types;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Represents an optional object that may or may not contain a value, which itself may be null.
 *
 * @param <T> The type of the value contained in the optional object.
 */

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class NullableOptional<T> {

    /**
     *  Returns the value contained in the optional object.
     * If the object is empty, the value is null.
     * If the object is not empty, the value is the same as the one passed into the constructor.
     */
    @Getter
    private final T value;
    /**
     * Whether the optional object contains a value (possibly null).
     */
    private final boolean isPresentValue;

    /**
     * Creates an empty optional object.
     *
     * @param <T> The type of the value that may be contained in the optional object.
     */
    public static <T> NullableOptional empty() {
        // Both empty() and of(null) hold a null value; only isPresentValue tells them apart.
        return new NullableOptional<>(null, false);
    }

    /**
     * Creates an optional object containing the given value, which may be null.
     *
     * @param <T> The type of the value that may be contained in the optional object.
     */
    public static <T> NullableOptional of(T value) {
        return new NullableOptional<>(value, true);
    }

    /**
     * Executes the given consumer if the optional object contains a value.
     * @param consumer The consumer to execute.
     */
    public void ifPresent(Consumer<T> consumer) {
        // The consumer also runs for of(null), so it must accept a null argument.
        if (isPresentValue) {
            consumer.accept(value);
        }
    }

    /**
     * Returns true if the optional object is not empty, false otherwise.
     * @return true if the optional object is not empty, false otherwise.
     */
    public boolean isPresent() {
        // This is true for of(null), unlike java.util.Optional.
        return isPresentValue;
    }
}
