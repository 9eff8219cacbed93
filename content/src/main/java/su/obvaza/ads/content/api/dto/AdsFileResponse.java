/*
 * JSON view of an ad file built from AdsFileInfo. The numeric id and each tag id are turned into
 * strings with String.valueOf, keeping tag order. The type enum's name is lowercased with the JVM
 * default locale, so the text can vary with that locale's casing rules.
 */
package su.obvaza.ads.content.api.dto;

import java.util.List;
import java.util.Locale;

import su.obvaza.ads.content.persistance.entity.FileTag;
import su.obvaza.ads.content.service.domain.AdsFileInfo;

public record AdsFileResponse(String id, String name, String path, Integer height, Integer width,
                              Double duration, String type, List<String> tagIds) {

    public static AdsFileResponse fromDomain(AdsFileInfo adsFile) {
        return new AdsFileResponse(
                String.valueOf(adsFile.id()),
                adsFile.name(), adsFile.path(),
                adsFile.height(), adsFile.width(),
                adsFile.duration(), adsFile.type().name().toLowerCase(Locale.getDefault()),
                adsFile.tags().parallelStream().map(FileTag::getId).map(String::valueOf).toList());

    }
}
