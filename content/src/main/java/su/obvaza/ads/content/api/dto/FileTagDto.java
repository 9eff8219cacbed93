/*
 * Tag exchanged over JSON, used as both request body and response; fromDomain renders the id with
 * String.valueOf.
 */
package su.obvaza.ads.content.api.dto;

import su.obvaza.ads.content.service.domain.FileTagInfo;

public record FileTagDto(String id, String name) {

    public static FileTagDto fromDomain(FileTagInfo fileTagInfo) {
        return new FileTagDto(String.valueOf(fileTagInfo.id()), fileTagInfo.name());
    }
}
