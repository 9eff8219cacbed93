/*
 * Tests the retry loop of SpContentLoader around the impressions request. The mocked SpApi hands
 * out requests whose supplier polls a queue of prepared SpResponse values, one per attempt, and
 * the mocked sync log collects error entries. Each load either returns the content, returns empty
 * after logging one error, or throws when the API reports a configuration problem.
 */
package su.obvaza.ads.smartplacement.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpApi;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpContentDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpImpressionDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpNotConfiguredException;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpRequest;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpRequestInfo;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpResponse;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;

class SpContentLoaderTest {

    private static final CsShopDto SHOP = new CsShopDto("shop-1", "S001", "Shop", null, null);
    private static final SpImpressionDto IMPRESSION = new SpImpressionDto("imp", List.of(new SpContentDto("ad", "format", null)));

    private final SpApi spApi = mock(SpApi.class);
    private final SpSyncLogService syncLog = mock(SpSyncLogService.class);
    private final SpContentLoader loader = new SpContentLoader(spApi, syncLog);
    private final Queue<SpResponse<SpImpressionDto>> answers = new ArrayDeque<>();

    {
        // The loader is built with new, so nothing injects these settings; they are written into
        // its private fields.
        ReflectionTestUtils.setField(loader, "maxAttempts", 3);
        ReflectionTestUtils.setField(loader, "initialRetryDelay", 1L);
        ReflectionTestUtils.setField(loader, "retryMultiplier", 2.0);
        ReflectionTestUtils.setField(loader, "maxRetryDelay", 1000L);
        when(spApi.configurationProblem()).thenReturn(Optional.empty());
        // Each call builds a new request whose supplier is answers::poll, so every execution takes
        // the next queued answer.
        when(spApi.impressions(anyString(), anyString()))
                .thenAnswer(call -> new SpRequest<>(new SpRequestInfo("GET", "/impressions"), answers::poll));
    }

    @Test
    void retriesAServerErrorAndATooManyRequestsWithinItsWait() {
        // A 503 and a 429 with a 5 ms wait are both retried, and the third answer, a 200, gives
        // the content; the empty queue proves three attempts.
        answers.add(failure(503, null));
        answers.add(failure(429, Duration.ofMillis(5)));
        answers.add(new SpResponse<>("GET", "/impressions", 200, IMPRESSION, null));

        assertThat(loader.loadContent(SHOP, "run")).contains(IMPRESSION.content());
        assertThat(answers).isEmpty();
    }

    @Test
    void givesUpOnAClientErrorAWaitTooLongOrTheLastAttempt() {
        // A 400 is not retried: the load ends after one attempt.
        answers.add(failure(400, null));
        assertThat(loader.loadContent(SHOP, "run")).isEmpty();

        // A wait of one hour is more than the loader will sleep, so it gives up instead of
        // retrying.
        answers.add(failure(429, Duration.ofHours(1)));
        assertThat(loader.loadContent(SHOP, "run")).isEmpty();

        answers.add(failure(500, null));
        answers.add(failure(502, null));
        // A null status with a message stands for a transport failure. As the third failure in a
        // row it uses up the three attempts.
        answers.add(new SpResponse<>("GET", "/impressions", null, null, "Connection refused"));
        assertThat(loader.loadContent(SHOP, "run")).isEmpty();

        ArgumentCaptor<SpSyncLog> errors = ArgumentCaptor.forClass(SpSyncLog.class);
        // atLeast(0) lets the captor take every error call without asserting a count.
        // containsExactly then expects one entry for each of the three loads, in order.
        verify(syncLog, atLeast(0)).error(errors.capture());
        assertThat(errors.getAllValues()).extracting(SpSyncLog::getErrorType)
                .containsExactly("HTTP_ERROR", "RETRY_AFTER_TOO_LONG", "RETRY_LIMIT_EXCEEDED");
    }

    @Test
    void stopsTheLoadWhenSmartPlacementIsNotConfigured() {
        // A reported configuration problem must stop the load with an exception, not an empty
        // result.
        when(spApi.configurationProblem()).thenReturn(Optional.of("Property \"smart-placement.partner-id\" is not configured"));
        assertThatThrownBy(() -> loader.loadContent(SHOP, "run")).isInstanceOf(SpNotConfiguredException.class);
    }

    private static SpResponse<SpImpressionDto> failure(int status, Duration retryAfter) {
        // A failure has no body, a message built from its status and an optional Retry-After wait.
        return new SpResponse<>("GET", "/impressions", status, null, "Response code is " + status, retryAfter);
    }
}
