/*
 * Supplies regions and localities from two sources: ids collected from stored devices and resolved
 * in the local repositories, or lists fetched through CsDeviceApi. When the CsDeviceApi call
 * yields no value, the CsDeviceApi methods fall back either to every locally stored entry or to an
 * empty list.
 */
package su.obvaza.ads.device.service;

import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import su.obvaza.ads.device.integration.cashserver.CsDeviceApi;
import su.obvaza.ads.device.persistance.entity.Locality;
import su.obvaza.ads.device.persistance.entity.Region;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.LocalityRepository;
import su.obvaza.ads.device.persistance.repository.RegionRepository;

@Service
@RequiredArgsConstructor
@Slf4j
public class LocationService {

    private final DeviceRepository deviceRepository;
    private final LocalityRepository localityRepository;
    private final RegionRepository regionRepository;
    private final CsDeviceApi csDeviceApi;

    public List<Locality> getUsedLocalities() {
        Collection<String> ids = deviceRepository.collectLocalityId();
        // findAllById returns only entities that exist, so a device id with no matching row drops
        // out silently.
        return localityRepository.findAllById(ids);
    }

    public List<Region> getUsedRegions() {
        Collection<String> ids = deviceRepository.collectRegionId();
        return regionRepository.findAllById(ids);
    }

    public List<Locality> getLocationsFromCs() {
        // The lambda ignores its argument and loads every stored locality instead.
        return csDeviceApi.usedLocalities().getOrElseGet(l -> localityRepository.findAll());
    }

    public List<Region> getRegionsFromCs() {
        return csDeviceApi.usedRegions().getOrElseGet(l -> regionRepository.findAll());
    }

    public List<Locality> getLocationsFromCsOnly() {
        return csDeviceApi.usedLocalities().getOrElse(List.of());
    }

    public List<Region> getRegionsFromCsOnly() {
        return csDeviceApi.usedRegions().getOrElse(List.of());
    }
}
