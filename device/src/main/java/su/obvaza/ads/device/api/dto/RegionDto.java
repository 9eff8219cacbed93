/*
 * Id-and-name view of a Region, plus a list overload that maps in a parallel stream and keeps
 * input order.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Region;

public record RegionDto(String id, String name) {

    public static List<RegionDto> fromDomain(List<Region> domainObjets) {
        return domainObjets.parallelStream().map(RegionDto::fromDomain).toList();
    }

    public static RegionDto fromDomain(Region domainObjet) {
        return new RegionDto(domainObjet.getId(), domainObjet.getName());
    }
}
