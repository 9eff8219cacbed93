package su.obvaza.ads.smartplacement.integration.smartplacement;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Downloads a playlist item file by an absolute url, limiting the size so
 * that a remote peer can not exhaust the heap. Retries transient failures
 * with bounded exponential backoff, honoring the Retry-After header when
 * the peer asks for it.
 * <p>
 * The maximum size defaults to 100 MiB, a hard limit is enforced regardless
 * of the advertised length and the content is read into memory.
 * Retries are limited both in count and in the delay between attempts.
 */
@Slf4j
@Component
public class SpFileDownloader {
    /**
     * Attempts count from 1, and the backoff exponent is the attempt number minus this value.
     */
    private static final int FIRST_ATTEMPT = 1;

    /**
     * Typed as Call.Factory so that the package-private constructor can take any call factory.
     */
    private final Call.Factory client;
    private final long maxBytes;
    private final int maxAttempts;
    private final long initialRetryDelay;
    private final double retryMultiplier;
    private final long maxRetryDelay;

    @Autowired
    public SpFileDownloader(
            @Value("${smart-placement.download.timeout.connection.seconds:5}") Integer connectionTimeout,
            @Value("${smart-placement.download.timeout.read.seconds:60}") Integer readTimeout,
            @Value("${smart-placement.download.max-bytes:" + 100 * 1024 * 1024 + "}") Long maxBytes,
            @Value("${smart-placement.retry.max-attempts:3}") Integer maxAttempts,
            @Value("${smart-placement.retry.initial-delay.millis:1000}") Long initialRetryDelay,
            @Value("${smart-placement.retry.delay.multiplier:2.0}") Double retryMultiplier,
            @Value("${smart-placement.retry.max-delay.millis:30000}") Long maxRetryDelay) {
        this(new OkHttpClient().newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build(),
            maxBytes, maxAttempts, initialRetryDelay, retryMultiplier, maxRetryDelay);
    }

    SpFileDownloader(Call.Factory client, Long maxBytes, Integer maxAttempts, Long initialRetryDelay,
                     Double retryMultiplier, Long maxRetryDelay) {
        this.client = client;
        this.maxBytes = maxBytes;
        // A zero or negative attempt count still performs exactly one attempt.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.initialRetryDelay = initialRetryDelay;
        this.retryMultiplier = retryMultiplier;
        this.maxRetryDelay = maxRetryDelay;
    }

    /**
     * Downloads the file behind the given url. Transient failures are retried
     * according to the configured retry policy, permanent ones give up at once.
     *
     * @return a file with its content type, or an error description
     */
    public Either<String, SpDownloadedFile> download(String url) {
        Request request;
        Failure lastFailure = null;
        try {
            // A url that OkHttp cannot parse fails at once and is never retried.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            return Either.left("Malformed url \"%s\": %s".formatted(url, e.getMessage()));
        }
        // On the last attempt giveUpReason always returns a reason, so the return after the loop
        // is only a fallback.
        for (int attempt = FIRST_ATTEMPT; attempt <= maxAttempts; attempt++) {
            Either<Failure, SpDownloadedFile> result = attempt(request, url);
            if (result.isRight()) {
                logRetriedSuccess(url, attempt);
                return Either.right(result.get());
            }
            lastFailure = result.getLeft();
            Optional<String> giveUp = giveUpReason(url, lastFailure, attempt);
            if (giveUp.isPresent()) {
                return Either.left(giveUp.get());
            }
        }
        return Either.left(lastFailure == null ? "Download failed" : lastFailure.message());
    }

    // Weighs the transient failure against the retry policy and either waits
    // for the next attempt or explains why there will be none anymore.
    private Optional<String> giveUpReason(String url, Failure failure, int attempt) {
        // A non-retryable failure stops before the count check, so its message carries no attempt
        // suffix.
        if (!failure.retryable()) {
            return Optional.of(failure.message());
        }
        // With the defaults, three failures in a row end here after waits of 1000 ms and 2000 ms.
        if (attempt >= maxAttempts) {
            return Optional.of("%s (failed after %s attempt(s))".formatted(failure.message(), maxAttempts));
        }
        OptionalLong delay = retryDelay(failure, attempt);
        if (delay.isEmpty()) {
            return Optional.of("%s (asked to wait %s ms, which exceeds limit %s ms)"
                .formatted(failure.message(), failure.retryAfter().toMillis(), maxRetryDelay));
        }
        if (!waitBeforeRetry(url, failure, attempt, delay.getAsLong())) {
            return Optional.of("%s (retry was interrupted)".formatted(failure.message()));
        }
        return Optional.empty();
    }

    private void logRetriedSuccess(String url, int attempt) {
        if (attempt > FIRST_ATTEMPT) {
            log.info("SmartPlacement file {} downloaded on attempt {} of {}", url, attempt, maxAttempts);
        }
    }

    private Either<Failure, SpDownloadedFile> attempt(Request request, String url) {
        // Closing the response releases the connection on every path, including error statuses.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return Either.left(new Failure("Response code is %s".formatted(response.code()),
                    isRetryable(response.code()), SpRetryAfter.of(response.headers())));
            }
            try (ResponseBody body = response.body()) {
                if (body == null) {
                    // A missing body is treated as transient and retried.
                    return Either.left(new Failure("Response has no body", true));
                }
                // contentLength is -1 when unknown and passes this check; readLimited still
                // enforces the limit.
                if (body.contentLength() > maxBytes) {
                    return Either.left(new Failure("Content length %s exceeds limit %s"
                        .formatted(body.contentLength(), maxBytes), false));
                }
                String contentType = contentType(body.contentType());
                return readLimited(body.byteStream())
                    .map(content -> new SpDownloadedFile(content, contentType));
            }
        } catch (IOException e) {
            log.warn("SmartPlacement file download failed: {}", url, e);
            // Network and read failures are always retryable.
            return Either.left(new Failure(e.getMessage(), true));
        }
    }

    private static String contentType(MediaType mediaType) {
        // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
        return mediaType == null ? null : "%s/%s".formatted(mediaType.type(), mediaType.subtype());
    }

    // A 429 or a server error can pass once the peer recovers, any other
    // status is treated as permanent.
    private static boolean isRetryable(int status) {
        // resolve returns null for unregistered codes, which then count as permanent unless the
        // code is 429.
        HttpStatus httpStatus = HttpStatus.resolve(status);
        return HttpStatus.TOO_MANY_REQUESTS.value() == status
                || (httpStatus != null && httpStatus.is5xxServerError());
    }

    // Reads at most maxBytes + 1 bytes, so a body that lies about its length
    // is still cut off at the limit.
    private Either<Failure, byte[]> readLimited(InputStream in) throws IOException {
        // The min keeps the int cast in range. With the default limit at most 104857601 bytes are
        // read.
        int limit = (int) Math.min(maxBytes + 1, Integer.MAX_VALUE);
        byte[] content = in.readNBytes(limit);
        if (content.length > maxBytes) {
            return Either.left(new Failure("File is larger than limit %s bytes".formatted(maxBytes), false));
        }
        // An empty body is treated as transient and retried.
        if (content.length == 0) {
            return Either.left(new Failure("Downloaded file is empty", true));
        }
        return Either.right(content);
    }

    private boolean waitBeforeRetry(String url, Failure failure, int attempt, long delay) {
        log.info("SmartPlacement file {} download will be retried in {} ms, attempt {} of {}: {}",
            url, delay, attempt + 1, maxAttempts, failure.message());
        try {
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and no further attempt is made.
            Thread.currentThread().interrupt();
            log.warn("SmartPlacement file {} download retry was interrupted", url, e);
            return false;
        }
    }

    // Returns empty when the peer asks to wait longer than maxRetryDelay
    // allows; the download then gives up.
    private OptionalLong retryDelay(Failure failure, int attempt) {
        Duration requested = failure.retryAfter();
        // The peer's Retry-After replaces the backoff. Exactly maxRetryDelay is honored; anything
        // longer makes the download give up instead of waiting less.
        if (requested != null) {
            long requestedMillis = requested.toMillis();
            return requestedMillis > maxRetryDelay ? OptionalLong.empty() : OptionalLong.of(requestedMillis);
        }
        // The delay is initial * multiplier^(attempt - 1), so the defaults give 1000 ms, then 2000
        // ms, then 4000 ms.
        double delay = initialRetryDelay * Math.pow(retryMultiplier, attempt - FIRST_ATTEMPT);
        // The result is clamped to between 0 and maxRetryDelay, whose default is 30000 ms.
        return OptionalLong.of((long) Math.min(maxRetryDelay, Math.max(0, delay)));
    }

    /**
     * retryAfter is null unless the peer sent a Retry-After header that could be parsed.
     */
    private record Failure(String message, boolean retryable, Duration retryAfter) {
        Failure(String message, boolean retryable) {
            this(message, retryable, null);
        }
    }
}
