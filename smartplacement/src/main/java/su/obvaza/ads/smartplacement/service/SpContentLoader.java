/*
 * Fetches a shop's playlist content from SmartPlacement through SpApi, retrying failed requests
 * and writing every step to the sync log through SpSyncLogService. loadContent first checks the
 * configuration and throws if it is missing. Then, for each attempt, it builds and logs a request,
 * executes it and logs the response. After that it returns the content, gives up on a
 * non-retryable or final failure, or waits before the next attempt. The wait comes from the
 * server's retry-after value when present, otherwise from exponential backoff capped at the
 * maximum delay. Each handled failure other than missing configuration ends in an empty result.
 */
package su.obvaza.ads.smartplacement.service;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpApi;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpContentDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpImpressionDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpNotConfiguredException;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpRequestInfo;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpResponse;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncStage;

@Slf4j
@Service
@RequiredArgsConstructor
public class SpContentLoader {

    private final SpApi spApi;
    private final SpSyncLogService syncLogService;

    /**
     * Counts all requests including the first, so the default 3 allows at most two retries; a
     * value below 1 skips the loop, so no request is sent and the result is empty.
     */
    @Value("${smart-placement.retry.max-attempts:3}")
    private Integer maxAttempts;

    /**
     * Backoff base used for the first retry when the response carries no retry-after value.
     */
    @Value("${smart-placement.retry.initial-delay.millis:1000}")
    private Long initialRetryDelay;

    /**
     * Growth factor per attempt: with the defaults, the waits after attempts 1 and 2 are 1000 and
     * 2000 ms.
     */
    @Value("${smart-placement.retry.delay.multiplier:2.0}")
    private Double retryMultiplier;

    /**
     * Caps computed backoff, but a larger server-requested delay is not capped: the shop is
     * skipped instead.
     */
    @Value("${smart-placement.retry.max-delay.millis:30000}")
    private Long maxRetryDelay;

    /// Returns playlist content of shop. Empty when SmartPlacement has no content for shop or the request failed.
    /// Every request during loading is written to SP sync log.
    public Optional<List<SpContentDto>> loadContent(CsShopDto shop, String runId) {
        // Throws SpNotConfiguredException before any request, so a missing configuration stops the
        // caller instead of looking like a shop without content.
        requireConfigured(shop, runId);

        for (var attempt = 1; attempt <= maxAttempts; attempt++) {
            // A fresh request is built for every attempt; a shop without a locality sends an empty
            // locality name.
            var request = spApi.impressions(shop.code(), shop.locality() == null ? "" : shop.locality().name());
            // Written before execution, so the attempt appears in the log even if execute throws.
            logRequestSent(shop, runId, request.info(), attempt);

            var response = request.execute();
            logResponse(shop, runId, response, attempt);

            // A successful response ends the loop at once, although readContent can still return
            // empty when the body has no content.
            if (response.isSuccessful()) {
                return readContent(shop, runId, response, attempt);
            }

            // A non-retryable failure stops immediately, whatever attempts remain.
            if (!response.isRetryable()) {
                syncLogService.error(logEntry(shop, runId, response, attempt)
                        .errorType("HTTP_ERROR")
                        .message("SmartPlacement request failed and can not be retried: %s".formatted(response.errorMessage()))
                        .build());
                return Optional.empty();
            }

            // Checked before computing a delay so the last attempt does not sleep for nothing:
            // with maxAttempts 3, the third failure ends here.
            if (attempt >= maxAttempts) {
                syncLogService.error(logEntry(shop, runId, response, attempt)
                        .errorType("RETRY_LIMIT_EXCEEDED")
                        .message("SmartPlacement request failed after %s attempt(s): %s".formatted(maxAttempts, response.errorMessage()))
                        .build());
                return Optional.empty();
            }

            // Empty only when the server's retry-after exceeds maxRetryDelay, so retryAfter() is
            // non-null in the message below.
            var delay = retryDelay(response, attempt);
            if (delay.isEmpty()) {
                syncLogService.error(logEntry(shop, runId, response, attempt)
                        .errorType("RETRY_AFTER_TOO_LONG")
                        .message("SmartPlacement asked to wait %s ms, which exceeds limit %s ms, shop is skipped: %s"
                                .formatted(response.retryAfter().toMillis(), maxRetryDelay, response.errorMessage()))
                        .build());
                return Optional.empty();
            }

            // False means the wait was interrupted; that case is already logged and the interrupt
            // flag restored.
            if (!waitBeforeRetry(shop, runId, response, attempt, delay.getAsLong())) {
                return Optional.empty();
            }
        }

        // Every path of the last iteration returns, so this line is reached only when maxAttempts
        // is below 1.
        return Optional.empty();
    }

    /// Playlist content can not be built when SmartPlacement is not configured.
    private void requireConfigured(CsShopDto shop, String runId) {
        // An empty Optional means SmartPlacement is configured; otherwise it holds the problem
        // text used in both the log and the exception.
        var problem = spApi.configurationProblem();
        if (problem.isEmpty()) {
            return;
        }

        // Built directly rather than with logEntry because no request has been made and there is
        // no response to take HTTP details from.
        syncLogService.error(SpSyncLog.builder()
                .stage(SpSyncStage.CONTENT_REQUEST)
                .runId(runId)
                .shopId(shop.id())
                .shopCode(shop.code())
                .errorType(SpNotConfiguredException.ERROR_TYPE)
                .message("SmartPlacement is not configured: %s. Playlist load is stopped".formatted(problem.get()))
                .build());

        throw new SpNotConfiguredException(problem.get());
    }

    private void logRequestSent(CsShopDto shop, String runId, SpRequestInfo request, int attempt) {
        // Uses the request info since no response exists yet, so this entry has no HTTP status.
        syncLogService.info(SpSyncLog.builder()
                .stage(SpSyncStage.CONTENT_REQUEST)
                .runId(runId)
                .shopId(shop.id())
                .shopCode(shop.code())
                .httpMethod(request.httpMethod())
                .endpoint(request.endpoint())
                .attempt(attempt)
                .message("SmartPlacement content requested for shop %s, attempt %s of %s".formatted(shop.code(), attempt, maxAttempts))
                .build());
    }

    private void logResponse(CsShopDto shop, String runId, SpResponse<SpImpressionDto> response, int attempt) {
        // Written for every response, successful or not; the outcome entries that follow add error
        // types on top of it.
        syncLogService.info(logEntry(shop, runId, response, attempt)
                .message(response.isSuccessful()
                        ? "SmartPlacement responded successfully"
                        : "SmartPlacement responded with error: %s".formatted(response.errorMessage()))
                .build());
    }

    private Optional<List<SpContentDto>> readContent(CsShopDto shop,
                                                     String runId,
                                                     SpResponse<SpImpressionDto> response,
                                                     int attempt) {
        var impression = response.body();
        // A missing body, missing content list and empty list all count as no content and are
        // logged at info level, not as errors.
        if (impression == null || impression.content() == null || impression.content().isEmpty()) {
            syncLogService.info(logEntry(shop, runId, response, attempt)
                    .message("SmartPlacement returned no content, shop is skipped")
                    .build());
            return Optional.empty();
        }

        syncLogService.info(logEntry(shop, runId, response, attempt)
                .externalId(impression.id())
                .message("SmartPlacement returned impression %s with %s content item(s)".formatted(impression.id(), impression.content().size()))
                .build());
        // The content list from the response body is returned as received.
        return Optional.of(impression.content());
    }

    private boolean waitBeforeRetry(CsShopDto shop,
                                    String runId,
                                    SpResponse<SpImpressionDto> response,
                                    int attempt,
                                    long delay) {
        // The message names the coming attempt, attempt + 1, against the configured total.
        syncLogService.info(logEntry(shop, runId, response, attempt)
                .message("SmartPlacement request will be retried in %s ms, attempt %s of %s".formatted(delay, attempt + 1, maxAttempts))
                .build());

        try {
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch so code further up the call stack
            // can still see the interruption.
            Thread.currentThread().interrupt();
            syncLogService.error(logEntry(shop, runId, response, attempt)
                    .errorType("INTERRUPTED")
                    .message("SmartPlacement request retry was interrupted, shop is skipped")
                    .build(), e);
            return false;
        }
    }

    /**
     * With a retry-after of 5 s the result is 5000 ms; with 60 s it exceeds the 30000 ms default
     * cap and is empty. Without retry-after, attempt 1 gives 1000, attempt 2 gives 2000, and
     * attempt 6 would give 32000, capped to 30000.
     */
    private OptionalLong retryDelay(SpResponse<SpImpressionDto> response, int attempt) {
        var requestedDelay = response.retryAfter();
        if (requestedDelay != null) {
            var delay = requestedDelay.toMillis();
            return delay > maxRetryDelay ? OptionalLong.empty() : OptionalLong.of(delay);
        }

        var delay = initialRetryDelay * Math.pow(retryMultiplier, attempt - 1.0);
        // Math.max keeps a negative configured base from producing a negative sleep; the cast
        // drops any fractional milliseconds.
        return OptionalLong.of((long) Math.min(maxRetryDelay, Math.max(0, delay)));
    }

    /**
     * Shared base for entries tied to a response: stage, run, shop, HTTP method, endpoint, status
     * and attempt. Callers add the message and error type.
     */
    private static SpSyncLog.SpSyncLogBuilder logEntry(CsShopDto shop, String runId, SpResponse<SpImpressionDto> response, int attempt) {
        return SpSyncLog.builder()
                .stage(SpSyncStage.CONTENT_REQUEST)
                .runId(runId)
                .shopId(shop.id())
                .shopCode(shop.code())
                .httpMethod(response.httpMethod())
                .endpoint(response.endpoint())
                .httpStatus(response.status())
                .attempt(attempt);
    }
}
