/*
 * Exposes a Tag's tagId as id and its title as name; the list overload maps in parallel and keeps
 * order.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Tag;

public record TagDto(String id, String name) {

    public static TagDto fromDomain(Tag tag) {
        return new TagDto(tag.getTagId(), tag.getTitle());
    }

    public static List<TagDto> fromDomain(List<Tag> tags) {
        return tags.parallelStream().map(TagDto::fromDomain).toList();
    }
}
