/*
 * Describes a file from an outside content source: its name, path, type, source, external
 * identifier and download URL.
 */
package su.obvaza.ads.content.service.domain;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.content.persistance.entity.AdsFile;

public record ExternalFileInfo(String name, String path, AdsFile.AdsFileType type,
                               ContentSource source, String externalId, String downloadUrl
) {
}
