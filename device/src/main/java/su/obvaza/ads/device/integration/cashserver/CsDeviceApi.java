package su.obvaza.ads.device.integration.cashserver;

import io.vavr.control.Either;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import retrofit2.Call;
import retrofit2.Response;

import su.obvaza.ads.common.filter.Pagination;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.device.integration.cashserver.common.FilteredRequestDto;
import su.obvaza.ads.device.integration.cashserver.common.LocalityDto;
import su.obvaza.ads.device.integration.cashserver.common.OrderDto;
import su.obvaza.ads.device.integration.cashserver.common.RegionDto;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Locality;
import su.obvaza.ads.device.persistance.entity.Region;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.LocalityRepository;
import su.obvaza.ads.device.persistance.repository.RegionRepository;
import su.obvaza.ads.device.service.filter.CsDeviceFilter;

/**
 * The devices, localities and regions of the Cash Server. What CS answers of localities and regions
 * is kept in the local tables, the copy that is read when CS does not answer.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CsDeviceApi {

    private final CsClientApi csClientApi;
    private final DeviceRepository deviceRepository;
    private final LocalityRepository localityRepository;
    private final RegionRepository regionRepository;

    /**
     * A null filter sends no filters, and orders must not be null. A null pagination asks for page
     * 0 with Integer.MAX_VALUE rows, which is the whole list; otherwise the offset is sent as the
     * page number. HTTP and IO failures come back as Left and are not thrown.
     */
    public Either<CsDeviceError, List<Device>> listAllDevices(CsDeviceFilter filter, List<Sort.Order> orders, Pagination pagination) {
        FilteredRequestDto request = new FilteredRequestDto();
        if (filter != null) {
            request.addFilter("id", filter.getId());
            request.addFilter("name", filter.getName());
            request.addFilter("type", filter.getType());
            request.addFilter("parentId", filter.getShopId());
            request.addFilter("localityId", filter.getLocalityId());
            request.addFilter("regionId", filter.getRegionId());
            if (filter.getIsImport() != null && filter.getIsImport().getFilter() != null) {
                // imported devices are the ones ADS holds: an exact id match, or its exclusion
                request.addFilter("id", new TextFilter(new HashSet<>(deviceRepository.findAllIds()), TextFilter.Operator.EQUALS),
                        !filter.getIsImport().getFilter());
            }
        }
        // Directions map by name, so a Spring direction that CS lacks would throw; property names
        // pass through unchanged.
        request.setSort(orders.stream()
                .map(order -> new OrderDto(OrderDto.DirectionEnum.valueOf(order.getDirection().name()), order.getProperty()))
                .toList());
        int page = pagination == null ? 0 : pagination.getOffset();
        int size = pagination == null ? Integer.MAX_VALUE : pagination.getSize();
        return execute(csClientApi.devicesFind(request, page, size))
                .map(devices -> devices.stream().map(CsDeviceDto::toDomain).toList());
    }

    /**
     * Only a successful answer is saved to the local table; on a failure the Left returns and
     * nothing is written.
     */
    public Either<CsDeviceError, List<Locality>> usedLocalities() {
        return execute(csClientApi.localitiesFind(new FilteredRequestDto()))
                .map(LocalityDto::toDomain)
                .peek(localityRepository::saveAll);
    }

    /**
     * Only a successful answer is saved to the local table; on a failure the Left returns and
     * nothing is written.
     */
    public Either<CsDeviceError, List<Region>> usedRegions() {
        return execute(csClientApi.regionsFind(new FilteredRequestDto()))
                .map(RegionDto::toDomain)
                .peek(regionRepository::saveAll);
    }

    /**
     * A non-2xx status or an empty body becomes a Left carrying the code, and an IOException
     * becomes a Left too. Runtime exceptions, such as conversion errors, still propagate.
     */
    private static <T> Either<CsDeviceError, T> execute(Call<T> call) {
        try {
            Response<T> response = call.execute();
            if (!response.isSuccessful() || response.body() == null) {
                log.warn("Cash Server answered {} to {}", response.code(), call.request().url());
                return Either.left(new CsDeviceError("Cash Server answered %s".formatted(response.code())));
            }
            return Either.right(response.body());
        } catch (IOException ex) {
            log.warn("Cash Server is not available: {}", ex.getMessage());
            return Either.left(new CsDeviceError("Cash Server is not available"));
        }
    }

    public record CsDeviceError(String message) {
    }

    /**
     * A device of the Cash Server; its shop is its parent.
     */
    public record CsDeviceDto(String id, String name, String type, String parentId, String address,
                              String regionId, String localityId) {
        /**
         * The type must match an enum name exactly, case included; a null or unknown type becomes
         * UNKNOWN. The address becomes the host.
         */
        Device toDomain() {
            return Device.builder()
                    .id(id)
                    .name(name)
                    .type(Optional.ofNullable(type)
                            .flatMap(t -> Arrays.stream(Device.DeviceType.values()).filter(v -> v.name().equals(t)).findFirst())
                            .orElse(Device.DeviceType.UNKNOWN))
                    .shopId(parentId)
                    .host(address)
                    .regionId(regionId)
                    .localityId(localityId)
                    .build();
        }
    }
}
