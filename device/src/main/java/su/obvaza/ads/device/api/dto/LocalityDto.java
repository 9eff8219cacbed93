/*
 * Id-and-name view of a Locality, plus a list overload that maps each element in a parallel
 * stream. toList keeps the input order and returns an unmodifiable list.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Locality;

public record LocalityDto(String id, String name) {


    public static List<LocalityDto> fromDomain(List<Locality> domainObjects) {
        return domainObjects.parallelStream().map(LocalityDto::fromDomain).toList();
    }

    public static LocalityDto fromDomain(Locality domainObject) {
        return new LocalityDto(domainObject.getId(), domainObject.getName());
    }

}
