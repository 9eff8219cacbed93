/*
 * An unchecked exception that carries a machine-readable code beside its message, read through a
 * Lombok getter.
 */
package su.obvaza.ads.common.exception;

import lombok.Getter;

@Getter
public class BusinessError extends RuntimeException {

    private static final long serialVersionUID = 2417326950427015237L;

    private final String code;

    public BusinessError(final String code, final String message) {
        super(message);
        this.code = code;
    }
}
