/*
 * Carries a tag's id and name; fromDto copies both fields from the API DTO unchanged.
 */
package su.obvaza.ads.content.service.domain;

import su.obvaza.ads.content.api.dto.FileTagDto;

public record FileTagInfo(String id, String name) {
    public static FileTagInfo fromDto(FileTagDto fileTag) {
        return new FileTagInfo(fileTag.id(), fileTag.name());
    }
}
