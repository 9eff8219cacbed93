/*
 * Maps a region received from the server to the persistence Region entity, either one record or a
 * whole list.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Region;

public record RegionDto(
    String id,
    String name,
    String countryId
) {
    public Region toDomain() {
        return new Region(id(), name(), countryId());
    }

    /**
     * Output order follows the input list; a null list throws a NullPointerException.
     */
    public static List<Region> toDomain(List<RegionDto> regionDtos) {
        return regionDtos.parallelStream()
            .map(RegionDto::toDomain)
            .toList();
    }
}
