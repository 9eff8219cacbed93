/*
 * Unchecked exception for a rejected request field; ("age", "negative") yields "Field age is
 * incorrect. Reason: negative".
 */
package su.obvaza.ads.common.api;

public class ValidateRequestError extends RuntimeException {

    private static final long serialVersionUID = -4801111423844597809L;

    public ValidateRequestError(final String field, final String reason) {
        super("Field %s is incorrect. Reason: %s".formatted(field, reason));
    }
}
