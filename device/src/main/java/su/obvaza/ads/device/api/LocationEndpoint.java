/*
 * Serves read-only lists of localities and regions to ADMIN and MARKETER users. Each endpoint
 * calls one LocationService query and converts the result with the list-level fromDomain helper of
 * LocalityDto or RegionDto. The plain paths call the getUsed queries, the /cc paths call the
 * FromCs queries, and the /used/cc paths call the FromCsOnly queries, so each list has three
 * variants backed by three distinct service methods.
 */
package su.obvaza.ads.device.api;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.device.api.dto.LocalityDto;
import su.obvaza.ads.device.api.dto.RegionDto;
import su.obvaza.ads.device.service.LocationService;

@RestController
@RequiredArgsConstructor
public class LocationEndpoint {
    private final LocationService locationService;

    @GetMapping("/localities")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<LocalityDto> getLocalities() {
        // There is no filtering or paging; the whole list from the service is returned.
        return LocalityDto.fromDomain(locationService.getUsedLocalities());
    }

    @GetMapping("/regions")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<RegionDto> getRegions() {
        return RegionDto.fromDomain(locationService.getUsedRegions());
    }

    @GetMapping("/localities/cc")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<LocalityDto> getLocalitiesCc() {
        return LocalityDto.fromDomain(locationService.getLocationsFromCs());
    }

    @GetMapping("/localities/used/cc")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<LocalityDto> getUsedLocalitiesCc() {
        return LocalityDto.fromDomain(locationService.getLocationsFromCsOnly());
    }

    @GetMapping("/regions/cc")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<RegionDto> getRegionsCc() {
        return RegionDto.fromDomain(locationService.getRegionsFromCs());
    }

    @GetMapping("/regions/used/cc")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<RegionDto> getUsedRegionsCc() {
        return RegionDto.fromDomain(locationService.getRegionsFromCsOnly());
    }
}
