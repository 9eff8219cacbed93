package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.time.Duration;

import org.springframework.http.HttpStatus;

/**
 * A response of the SmartPlacement API or an error message, if the call
 * failed for some reason.
 *
 * @param httpMethod   an http method of the request that produced this response
 * @param endpoint     a request endpoint without secrets
 * @param status       an http status of the response, or null when no
 *                     response was received
 * @param body         a response body
 * @param errorMessage a description of the error or null, if the call
 *                     succeeded
 * @param retryAfter   how long to wait before retrying, as requested by the
 *                     peer, or null, when it didn't ask to wait
 * @param <T>          the type of the API response body
 * @see SpRequest
 */
public record SpResponse<T>(String httpMethod, String endpoint, Integer status, T body,
                            String errorMessage, Duration retryAfter) {
    /**
     * Shorthand for a response without a Retry-After value.
     */
    public SpResponse(String httpMethod, String endpoint, Integer status, T body, String errorMessage) {
        this(httpMethod, endpoint, status, body, errorMessage, null);
    }

    /**
     * Tells whether the call succeeded, i.e. no error message was produced.
     */
    public boolean isSuccessful() {
        // A failure with a null status means no response arrived at all, for example after an
        // IOException.
        return errorMessage == null;
    }

    /**
     * Tells whether the failed call might succeed if it is repeated later.
     * Failures without a response, 429 and 5xx responses are treated as
     * transient, any other failure as permanent. Successful responses never
     * need retrying.
     */
    public boolean isRetryable() {
        if (isSuccessful()) {
            return false;
        }
        if (status == null) {
            // No response was received, the problem may clear up
            return true;
        }
        // A range check is used here instead of resolving the status. That way unregistered codes
        // such as 599 still count as server errors.
        return HttpStatus.TOO_MANY_REQUESTS.value() == status
                || (status >= 500 && status < 600);
    }
}
