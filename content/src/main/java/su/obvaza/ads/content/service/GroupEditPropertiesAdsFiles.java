/*
 * Carries one NullableOptional per editable file property for a group edit, plus the
 * concatenateTags flag, and is built through the Lombok builder.
 */
package su.obvaza.ads.content.service;

import java.util.List;

import lombok.Builder;

import su.obvaza.ads.common.types.NullableOptional;
import su.obvaza.ads.content.persistance.entity.AdsFile;

@Builder
public record GroupEditPropertiesAdsFiles(
        NullableOptional<List<String>> tagIds,
        NullableOptional<Integer> height,
        NullableOptional<Integer> width,
        NullableOptional<String> path,
        NullableOptional<AdsFile.AdsFileType> type,
        NullableOptional<String> name,
        boolean concatenateTags
) {

}
