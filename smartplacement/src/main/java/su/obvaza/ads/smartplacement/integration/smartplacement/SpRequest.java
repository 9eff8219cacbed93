package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.util.function.Supplier;

/**
 * Doesn't yet execute a SmartPlacement API request, only describes it and
 * holds the way to execute it.
 * <p>
 * It gives the caller an ability to examine the request description
 * before deciding if the request should be sent or not.
 *
 * @param <T> the type of the API response body
 * @see SpResponse
 */
public final class SpRequest<T> {
    private final SpRequestInfo requestInfo;
    private final Supplier<SpResponse<T>> execution;

    public SpRequest(SpRequestInfo requestInfo, Supplier<SpResponse<T>> execution) {
        this.requestInfo = requestInfo;
        this.execution = execution;
    }

    public SpRequestInfo info() {
        return requestInfo;
    }

    /**
     * Executes the described API request.
     *
     * @return a response or an error message
     */
    public SpResponse<T> execute() {
        // The supplier runs again on every call. A retrofit call built by SpApi executes only
        // once, and a second execute throws IllegalStateException.
        return execution.get();
    }
}
