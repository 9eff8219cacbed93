/*
 * Maps a locality received from the server to the persistence Locality entity, either one record
 * or a whole list.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Locality;

public record LocalityDto(
    String id,
    String name,
    String regionId
) {
    public Locality toDomain() {
        return new Locality(id(), name(), regionId());
    }

    /**
     * The parallel stream's toList keeps input order; a null list throws a NullPointerException.
     */
    public static List<Locality> toDomain(List<LocalityDto> localityDtos) {
        return localityDtos.parallelStream()
            .map(LocalityDto::toDomain).toList();
    }
}
