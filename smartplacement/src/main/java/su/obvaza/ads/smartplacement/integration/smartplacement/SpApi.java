package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Facade over the SmartPlacement API that turns the raw retrofit call into
 * a {@link SpRequest}, so the caller decides when to execute the request and
 * reads its description without ever touching the underlying HTTP client.
 * <p>
 * The request endpoint is always masked with {@link SpSecretMasker} so that
 * the configured identifiers do not leak through logs or error messages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SpApi {
    /**
     * The formats requested from the impressions endpoint.
     */
    public static final List<String> FORMAT_IDS = List.of(
            "01KZQFDR0HT1BVA14NVH5NY2RF",
            "01RTDTJV8PQJ0WX1NWNJMRU53B"
    );

    private final SpClientApi spClientApi;
    private final SpSecretMasker secretMasker;

    /**
     * The empty defaults let the bean start without the identifiers, and configurationProblem
     * reports the gap before any call is built.
     */
    @Value("${smart-placement.partner-id:}")
    private String partnerId;
    @Value("${smart-placement.placement-id:}")
    private String placementId;

    /**
     * Throws SpNotConfiguredException before building the call if either identifier is blank. The
     * format ids go out as one comma-joined formatIds parameter.
     */
    public SpRequest<SpImpressionDto> impressions(String shopCode, String geo) {
        configurationProblem().ifPresent(problem -> {
            throw new SpNotConfiguredException(problem);
        });
        return prepareRequest(spClientApi.impressions(partnerId, placementId, String.join(",", FORMAT_IDS),
                shopCode, geo));
    }

    /**
     * Describes why the integration can not be used, or returns empty when
     * both mandatory identifiers are configured.
     */
    public Optional<String> configurationProblem() {
        // The partner id is checked first, so when both are blank only its problem is reported.
        if (StringUtils.isBlank(partnerId)) {
            return Optional.of("Property \"smart-placement.partner-id\" is not configured");
        }
        if (StringUtils.isBlank(placementId)) {
            return Optional.of("Property \"smart-placement.placement-id\" is not configured");
        }
        return Optional.empty();
    }

    private <T> SpRequest<T> prepareRequest(Call<T> method) {
        // Reading the request does not send it. The url is masked once here, and that value is
        // reused for the info and for every response.
        Request request = method.request();
        SpRequestInfo info = new SpRequestInfo(request.method(), secretMasker.mask(request.url().toString()));
        return new SpRequest<>(info, () -> executeRequest(info, method));
    }

    private <T> SpResponse<T> executeRequest(SpRequestInfo info, Call<T> method) {
        String httpMethod = info.httpMethod();
        String endpoint = info.endpoint();
        try {
            Response<T> response = method.execute();
            if (!response.isSuccessful()) {
                Duration retryAfter = SpRetryAfter.of(response.headers());
                // Closing the error body releases the connection even when reading it throws; that
                // IOException is handled below.
                try (ResponseBody errorBody = response.errorBody()) {
                    // The formatted message is never null, so every non-2xx response ends up with
                    // isSuccessful false.
                    String message = errorBody == null ? "" : secretMasker.mask(errorBody.string());
                    return new SpResponse<>(httpMethod, endpoint, response.code(), null,
                            "Response code is %s. Message: \"%s\"".formatted(response.code(), message),
                            retryAfter);
                }
            }
            // Retry-After is read only for failed responses, so a success always carries null
            // there.
            return new SpResponse<>(httpMethod, endpoint, response.code(), response.body(), null);
        } catch (IOException e) {
            // The masked exception message falls back to the class name when it is blank. The null
            // status marks the failure as retryable in SpResponse.
            String message = StringUtils.defaultIfBlank(secretMasker.mask(e.getMessage()), e.getClass().getName());
            return new SpResponse<>(httpMethod, endpoint, null, null, message);
        }
    }
}
