/*
 * Looks up CashServer shops that have connected devices carrying the given tags, and fills in
 * their full locality records. Every step is recorded as a sync log entry. Shop ids come from the
 * device service. One filtered CashServer request fetches those shops, and a second fetches all of
 * their localities at once; the localities are then merged back into rebuilt shop records. HTTP
 * errors and I/O failures are logged and turned into an empty result rather than thrown, and every
 * entry carries the shop-search stage and the caller's run id.
 */
package su.obvaza.ads.smartplacement.service;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.springframework.stereotype.Service;

import retrofit2.Call;
import retrofit2.Response;

import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.device.integration.cashserver.CsClientApi;
import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.device.integration.cashserver.common.FilteredRequestDto;
import su.obvaza.ads.device.integration.cashserver.common.LocalityDto;
import su.obvaza.ads.device.service.DeviceService;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncStage;

@Service
@RequiredArgsConstructor
@Slf4j
public class SpShopProvider {

    private final DeviceService deviceService;
    private final CsClientApi csClientApi;
    /**
     * All log output goes through this service, which buffers entries for batched database writes
     * instead of writing them here.
     */
    private final SpSyncLogService syncLogService;

    /**
     * Finds CashServer shops that have at least one connected device with any of the given tags.
     *
     * <p>The shop ids of connected devices are taken from the device service, then the matching
     * shops are fetched from CashServer by id.
     *
     * @param runId   synchronization run id
     * @param tagTitles device tag titles
     * @return shops with connected devices having the tags, empty list if none found or something goes wrong
     */
    public List<CsShopDto> findConnectedShops(String runId, Collection<String> tagTitles) {
        // The device service resolves tags to shop ids; an empty list ends the search here without
        // any CashServer call.
        List<String> shopIds = deviceService.getConnectedShopIdsByTags(tagTitles);
        if(shopIds.isEmpty()) {
            syncLogService.info(entry(runId)
                                .message("No shops with connected devices tagged %s".formatted(tagTitles))
                                .build());
            return List.of();
        }

        syncLogService.info(entry(runId)
                            .message("Found %s shop(s) with connected devices tagged %s: %s".formatted(shopIds.size(), tagTitles, shopIds))
                            .build());

        return findShopsByIds(shopIds, runId);
    }

    private List<CsShopDto> findShopsByIds(Collection<String> shopIds, String runId) {
        Optional<List<CsShopDto>> shops = fetchShops(shopIds, runId);
        // A failed shop request and a genuinely empty answer both end with an empty list, and
        // neither leads to a locality lookup.
        if(shops.isEmpty() || shops.get().isEmpty()) {
            return shops.orElse(List.of());
        }

        // fetch the full locality objects for the shops' localities
        Set<String> localityIds = shops.get().stream()
                                       .map(CsShopDto::locality)
                                       .filter(Objects::nonNull)
                                       .map(LocalityDto::id)
                                       .filter(Objects::nonNull)
                                       .collect(Collectors.toSet());

        // Shops with no locality, or whose locality has no id, need no enrichment and are returned
        // exactly as CashServer sent them.
        if(localityIds.isEmpty()) {
            return shops.get();
        }

        // A successful locality request that returns an empty map still keeps every shop, each
        // with its original locality.
        return fetchLocalities(localityIds, runId)
               .map(localities -> withFullLocalities(shops.get(), localities))
               .orElse(List.of());
    }

    private Optional<List<CsShopDto>> fetchShops(Collection<String> shopIds, String runId) {
        TextFilter shopIdFilter = new TextFilter();
        // Set.copyOf collapses duplicate ids, e.g. ["7","7","9"] becomes the two filter values 7
        // and 9.
        shopIdFilter.setFilter(Set.copyOf(shopIds));

        FilteredRequestDto requestFilter = new FilteredRequestDto();
        requestFilter.addFilter("id", shopIdFilter);

        // Page 0 with Integer.MAX_VALUE as the size asks for every match in one page, so no paging
        // loop is needed.
        Call<List<CsShopDto>> call = csClientApi.shopsFind(requestFilter, 0, Integer.MAX_VALUE, "PLAIN");
        // The request is captured before execution so its method and URL can be logged on both the
        // success path and the IOException path.
        Request request = call.request();
        try {
            Response<List<CsShopDto>> response = call.execute();
            if(!response.isSuccessful()) {
                logHttpError(runId, request, response, "Can not find shops in CashServer");
                return Optional.empty();
            }

            // A successful response without a body, such as HTTP 204, counts as zero shops instead
            // of a null list.
            List<CsShopDto> shops = Objects.requireNonNullElseGet(response.body(), List::<CsShopDto>of);
            syncLogService.info(entry(runId, request)
                                .httpStatus(response.code())
                                .message("CashServer returned %s shop(s)".formatted(shops.size()))
                                .build());
            return Optional.of(shops);
        } catch(IOException e) {
            // Passing the exception stores its stack trace, and the error type becomes the
            // exception's class name because none is set here.
            syncLogService.error(entry(runId, request)
                                 .message("Can not find shops in CashServer")
                                 .build(), e);
            return Optional.empty();
        }
    }

    /**
     * Fetches the full locality objects for all the given localities ids in a single request.
     * Returns an empty optional in case of an error, so the caller returns no shops.
     */
    private Optional<Map<String, LocalityDto>> fetchLocalities(Set<String> localityIds, String runId) {
        TextFilter localityIdFilter = new TextFilter();
        localityIdFilter.setFilter(localityIds);

        FilteredRequestDto requestFilter = new FilteredRequestDto();
        requestFilter.addFilter("id", localityIdFilter);

        Call<List<LocalityDto>> call = csClientApi.localitiesFind(requestFilter);
        Request request = call.request();
        try {
            Response<List<LocalityDto>> response = call.execute();
            if(!response.isSuccessful()) {
                logHttpError(runId, request, response, "Can not find localities in CashServer");
                return Optional.empty();
            }

            List<LocalityDto> localities = Objects.requireNonNullElseGet(response.body(), List::<LocalityDto>of);
            syncLogService.info(entry(runId, request)
                                .httpStatus(response.code())
                                .message("CashServer returned %s locality(ies)".formatted(localities.size()))
                                .build());
            // Entries without an id are skipped and a repeated id keeps its first record, so toMap
            // never throws on a duplicate key.
            return Optional.of(localities.stream()
                                 .filter(l -> l != null && l.id() != null)
                                 .collect(Collectors.toMap(LocalityDto::id, Function.identity(), (first, second) -> first)));
        } catch(IOException e) {
            syncLogService.error(entry(runId, request)
                                 .message("Can not find localities in CashServer")
                                 .build(), e);
            return Optional.empty();
        }
    }

    /**
     * Replaces the locality by building a new shop with the same id, code, name and address; e.g.
     * a shop with locality id L1 present in the map gets the full L1 record, while one whose L2
     * was not returned keeps its original partial locality.
     */
    private static List<CsShopDto> withFullLocalities(List<CsShopDto> shops, Map<String, LocalityDto> localities) {
        return shops.stream()
                    .map(shop -> {
                        LocalityDto locality = shop.locality();
                        if(locality != null && locality.id() != null && localities.containsKey(locality.id())) {
                            return new CsShopDto(shop.id(), shop.code(), shop.name(), localities.get(locality.id()), shop.address());
                        }
                        return shop;
                    })
                    .toList();
    }

    /**
     * Records an HTTP failure with its status code, the HTTP_ERROR type and the server's error
     * body appended to the message, e.g. "Can not find shops in CashServer: <body>".
     */
    private void logHttpError(String runId, Request request, Response<?> response, String message) {
        syncLogService.error(entry(runId, request)
                             .httpStatus(response.code())
                             .errorType("HTTP_ERROR")
                             .message("%s: %s".formatted(message, readErrorMessage(response)))
                             .build());
    }

    private static String readErrorMessage(Response<?> response) {
        // Try-with-resources closes the error body after reading it; a null body is allowed there
        // and yields an empty string, as does a read failure, so building the error message does
        // not throw.
        try(ResponseBody errorBody = response.errorBody()) {
            return errorBody == null ? "" : errorBody.string();
        } catch(IOException e) {
            return "";
        }
    }

    /**
     * Every entry from this class is tagged with the shop-search stage; callers add the message
     * and build it.
     */
    private static SpSyncLog.SpSyncLogBuilder entry(String runId) {
        return SpSyncLog.builder()
            .stage(SpSyncStage.SHOP_SEARCH)
            .runId(runId);
    }

    private static SpSyncLog.SpSyncLogBuilder entry(String runId, Request request) {
        SpSyncLog.SpSyncLogBuilder builder = entry(runId);
        // Method and full URL are added only when a request exists, so callers can log without
        // request details.
        if(request != null) {
            builder.httpMethod(request.method())
                   .endpoint(request.url().toString());
        }
        return builder;
    }
}
