/*
 * Exposes the device REST API under /devices. Admins and marketers can list devices and bulk-edit
 * them, while only admins can create, import, edit, connect and delete them. Each handler checks
 * roles through @PreAuthorize, reshapes the request into a service type, delegates to
 * DeviceService and maps any returned domain data into response DTOs. Where admins and marketers
 * share a handler, the handler reads the caller's roles from the HttpServletRequest and narrows
 * what a marketer may see or change. The registration handler is the one method without a role
 * annotation; it passes header and query values straight to the service.
 */
package su.obvaza.ads.device.api;

import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import su.obvaza.ads.common.api.ValidateRequestError;
import su.obvaza.ads.common.exception.BusinessError;
import su.obvaza.ads.common.filter.Pagination;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.support.annotation.AnonymRestMethod;
import su.obvaza.ads.device.api.converter.MapToEditPropertiesConverter;
import su.obvaza.ads.device.api.dto.ConnectRequest;
import su.obvaza.ads.device.api.dto.DeviceEditRequest;
import su.obvaza.ads.device.api.dto.DevicePageResponse;
import su.obvaza.ads.device.api.dto.DeviceRemoveResult;
import su.obvaza.ads.device.api.dto.DeviceRequest;
import su.obvaza.ads.device.api.dto.DeviceResponse;
import su.obvaza.ads.device.api.dto.PatchDevicesRequest;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.service.DeviceInfo;
import su.obvaza.ads.device.service.DevicePageData;
import su.obvaza.ads.device.service.DeviceService;
import su.obvaza.ads.device.service.EditDeviceData;
import su.obvaza.ads.device.service.GroupEditPropertiesDevice;
import su.obvaza.ads.device.service.filter.CsDeviceFilter;
import su.obvaza.ads.device.service.filter.DeviceFilter;
import su.obvaza.ads.device.service.sorting.CsDeviceSorting;
import su.obvaza.ads.device.service.sorting.DeviceSorting;
import su.obvaza.ads.device.util.FilterStatusUtil;

@RestController
@RequestMapping("/devices")
@RequiredArgsConstructor
public class DeviceEndpoint {
    /**
     * This is the only collaborator, and every handler delegates to it, so the class holds no
     * state of its own.
     */
    private final DeviceService deviceService;

    @GetMapping
    @ResponseBody
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public DevicePageResponse getDevices(
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) DeviceFilter filter,
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) DeviceSorting sort,
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) Pagination pagination,
            HttpServletRequest request
    ) {
        // Each client status value is passed through FilterStatusUtil.convertStatus and collected
        // into a set, so two inputs that convert to the same value collapse into one; the operator
        // is kept as given. This step is skipped when no status filter was sent.
        if (filter.getStatus() != null) {
            filter.setStatus(new TextFilter(
                    filter
                            .getStatus()
                            .getFilter()
                            .parallelStream()
                            .map(FilterStatusUtil::convertStatus)
                            .collect(Collectors.toSet()),
                    filter.getStatus().getOperator()));
        }

        // Only ADMIN and MARKETER reach this method, so this branch applies to marketers: any
        // status filter sent or converted above is replaced, and they only ever see devices whose
        // status equals CONNECTED.
        if (!request.isUserInRole("ROLE_ADMIN")) {
            filter.setStatus(new TextFilter(Set.of("CONNECTED"), TextFilter.Operator.EQUALS));
        }

        DevicePageData devicePageData = deviceService.getDevices(
                filter,
                sort,
                pagination
        );

        // toList keeps the order of the service page even though the mapping runs in parallel, and
        // totalElements is passed through unchanged for paging.
        return new DevicePageResponse(devicePageData.content()
                .parallelStream()
                .map(DeviceResponse::fromDomain)
                .toList(), devicePageData.totalElements());
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public void postDevice(@RequestBody DeviceRequest deviceRequest) {
        // Any non-null playlistIds, even an empty list, is rejected before the device is built, so
        // a new device starts with no playlist.
        if (deviceRequest.playlistIds() != null) {
            throw new ValidateRequestError("playlistIds", "Can not assign playlist on new device");
        }

        // The type string is upper-cased with a fixed English locale, so "pos" becomes "POS"
        // whatever the server's default locale is. valueOf then throws IllegalArgumentException
        // for a name that is not a DeviceType constant, and a null type fails with
        // NullPointerException.
        DeviceInfo deviceInfo = new DeviceInfo(
                deviceRequest.name(),
                deviceRequest.ip(),
                DeviceInfo.DeviceType.valueOf(deviceRequest.type().toUpperCase(Locale.ENGLISH)),
                deviceRequest.regionId(),
                deviceRequest.localityId(),
                deviceRequest.shopId(),
                deviceRequest.tagIds(),
                deviceRequest.uploadSpeedLimit(),
                deviceRequest.memoryQuota()
        );

        deviceService.createNewDevice(deviceInfo);
    }

    /**
     * Marketers may only change playlistIds, tagIds, updateMode and concatenateTags.
     */
    @PatchMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void patchDevices(
        @RequestParam List<String> ids,
        @RequestBody
        @io.swagger.v3.oas.annotations.parameters.RequestBody(
            description = """
                playlistIds - String[]
                
                tagIds - String[]
                
                uploadSpeedLimit - Integer
                
                localityId - String
                
                regionId - String
                
                shopId - String
                
                type - String {"SST", "POS", "HYBRID", "UNKNOWN"}
                
                memoryQuota - Integer
                
                """
        ) Map<String, Object> properties,
        HttpServletRequest request
    ) {
        // The check runs on the raw keys before conversion, and a caller with the MARKETER role is
        // restricted here even if it also holds ADMIN. Example: {tagIds, updateMode} passes, but
        // {tagIds, shopId} fails with 403 because shopId is not in the set; an empty map passes.
        var marketerAllowedKeys = Set.of("playlistIds", "tagIds", "updateMode", "concatenateTags");
        if (
            request.isUserInRole("ROLE_MARKETER") &&
                !marketerAllowedKeys.containsAll(properties.keySet())
        ) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Marketer has access only playlistIds and tagIds");
        }

        // The map is converted only after the role check, so a marketer's request never reaches
        // the converter with keys outside the allowed set.
        GroupEditPropertiesDevice deviceProperties = MapToEditPropertiesConverter.fromMap(properties);

        deviceService.editDevicesProperties(ids, deviceProperties);
    }

    /**
     * Marketers may only change playlistIds, tagIds, updateMode and concatenateTags.
     */
    @PatchMapping("/filter")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void patchDevicesByFilter(
        @RequestBody PatchDevicesRequest request,
        HttpServletRequest requestContext
    ) {
        // The same key rule as in patchDevices applies here to the properties inside the request
        // body; the selector itself is not checked at this point.
        var marketerAllowedKeys = Set.of("playlistIds", "tagIds", "updateMode", "concatenateTags");
        if (
            requestContext.isUserInRole("ROLE_MARKETER") &&
                !marketerAllowedKeys.containsAll(request.getProperties().keySet())
        ) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Marketer has access only playlistIds and tagIds");
        }

        GroupEditPropertiesDevice deviceProperties = MapToEditPropertiesConverter.fromMap(request.getProperties());

        try {
            // The service also receives whether the caller is a marketer. Any BusinessError it
            // throws becomes a 403 that keeps the service message as the reason and the original
            // error as the cause.
            deviceService.editDevicesPropertiesWithSelector(
                    request.getSelector(),
                    deviceProperties,
                    requestContext.isUserInRole("ROLE_MARKETER")
            );
        } catch (BusinessError e) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, e.getMessage(), e);
        }
    }

    /**
     * This admin-only listing is served by getDevicesFromCashServer with its own filter and
     * sorting types; unlike getDevices, it applies no status conversion and no role-based
     * override.
     */
    @GetMapping("/cc")
    @PreAuthorize("hasRole('ADMIN')")
    public DevicePageResponse getDevicesCc(
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) CsDeviceFilter filter,
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) CsDeviceSorting sort,
            @ParameterObject @io.swagger.v3.oas.annotations.Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) Pagination pagination
    ) {
        DevicePageData devicePageData = deviceService.getDevicesFromCashServer(
                filter,
                sort,
                pagination
        );

        return new DevicePageResponse(devicePageData.content()
                .parallelStream()
                .map(DeviceResponse::fromDomain)
                .toList(),
                devicePageData.totalElements()
        );
    }

    @PostMapping("/import-from-cc")
    @PreAuthorize("hasRole('ADMIN')")
    public void postDevicesImportFromCc(@RequestParam List<String> ids) {
        deviceService.importDeviceFromCs(ids);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void putDeviceById(@PathVariable String id, @RequestBody DeviceEditRequest deviceEditRequest) {
        // All nine request fields are copied as they are, nulls included, into EditDeviceData for
        // editDevice.
        EditDeviceData editData = EditDeviceData.builder()
                .ip(deviceEditRequest.ip())
                .localityId(deviceEditRequest.localityId())
                .regionId(deviceEditRequest.regionId())
                .name(deviceEditRequest.name())
                .shopId(deviceEditRequest.shopId())
                .uploadSpeedLimit(deviceEditRequest.uploadSpeedLimit())
                .memoryQuota(deviceEditRequest.memoryQuota())
                .tagIds(deviceEditRequest.tagIds())
                .type(deviceEditRequest.type())
                .build();
        deviceService.editDevice(id, editData);
    }

    @PostMapping("/connect")
    @PreAuthorize("hasRole('ADMIN')")
    public void postDevicesConnect(@RequestParam List<String> ids, @RequestBody ConnectRequest connectRequest) {
        // Boolean.TRUE.equals treats both false and a missing (null) connect value as a request to
        // disconnect.
        if (Boolean.TRUE.equals(connectRequest.connect())) {
            deviceService.connect(ids);
        } else {
            deviceService.disconnect(ids);
        }
    }

    @PutMapping("/registration")
    @AnonymRestMethod
    public DeviceService.ConnectedResult registration(
            @RequestHeader("X-KEY") String publicEd25519Key,
            @RequestHeader("X-NAME") String name,
            @RequestParam(value = "id", required = false) String id,
            @RequestParam("type") Device.DeviceType deviceType
    ) {
        return deviceService.registration(id, name, deviceType, publicEd25519Key);
    }

    @DeleteMapping
    @PreAuthorize("hasRole('ADMIN')")
    public DeviceRemoveResult deleteDevices(@RequestParam List<String> ids) {
        // The service returns the ids it actually removed, and the rest are reported under the
        // devicesAreActive reason. Example: ids [a, b, c] with removed [a, c] gives [b]. subtract
        // removes one occurrence per removed id, so a duplicated request id can still appear once.
        List<String> removedIds = deviceService.delete(ids);
        return new DeviceRemoveResult(
                "devicesAreActive",
                List.copyOf(
                        CollectionUtils.subtract(ids, removedIds)
                )
        );
    }
}
