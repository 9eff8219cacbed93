/*
 * Builds, for each PlaylistSize, the list of playlist entries for a shop's SmartPlacement content.
 * Each content item is first classified as image or video from its fields; items with neither or
 * both are logged as INVALID_CONTENT and skipped. For a valid item, the field of that type for
 * each size is resolved to a stored file through SpFileService. The file id and display duration
 * become a PlaylistFile appended to that size's list, so every list keeps content order. Each step
 * is written to the sync log under the CONTENT_ITEM or FILE_LOAD stage.
 */
package su.obvaza.ads.smartplacement.service;

import static su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType.IMAGE;
import static su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType.VIDEO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType;
import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.device.persistance.entity.PlaylistFile;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpContentDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldsDto;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncStage;

@Slf4j
@Service
@RequiredArgsConstructor
public class SpPlaylistFileCollector {

    private final SpFileService spFileService;
    private final SpSyncLogService syncLogService;

    /**
     * Display time in seconds for images, also used as a fallback for videos whose duration is
     * unknown.
     */
    @Value("${smart-placement.playlist.image.duration.seconds:10}")
    private Integer imageDuration;

    /// Collects playlist files of content for every playlist size, in content order.
    /// Invalid content and unloadable files are skipped, the rest of content is still processed.
    public Map<PlaylistSize, List<PlaylistFile>> collect(List<SpContentDto> content, CsShopDto shop, String runId) {
        // Pre-filled with an empty list for every size, so the result has every key and
        // filesBySize.get(size) never returns null.
        var filesBySize = new EnumMap<PlaylistSize, List<PlaylistFile>>(PlaylistSize.class);
        for (var size : PlaylistSize.values()) {
            filesBySize.put(size, new ArrayList<>());
        }

        // The content list itself must not be null; individual items are validated one by one.
        for (var contentItem : content) {
            collectContentItem(contentItem, shop, runId, filesBySize);
        }

        return filesBySize;
    }

    private void collectContentItem(SpContentDto contentItem,
                                    CsShopDto shop,
                                    String runId,
                                    Map<PlaylistSize, List<PlaylistFile>> filesBySize) {
        // An invalid item contributes nothing to any size.
        var fileType = resolveFileType(contentItem, shop, runId);
        if (fileType.isEmpty()) {
            return;
        }

        // Resolved separately for each size, so a size lacking this item's field just gets no
        // entry and the lists can differ in length.
        for (var size : PlaylistSize.values()) {
            var field = size.field(contentItem.fields(), fileType.get());
            resolvePlaylistFile(contentItem.id(), field, fileType.get(), shop, runId)
                    .ifPresent(filesBySize.get(size)::add);
        }
    }

    /// Content item is usable when its fields describe either image or video, but not both.
    private Optional<AdsFileType> resolveFileType(SpContentDto contentItem, CsShopDto shop, String runId) {
        var fields = contentItem.fields();
        if (fields == null) {
            logInvalidContent(contentItem, shop, runId, "has no fields");
            return Optional.empty();
        }

        // A type counts as present when any size has a field of it, even one with a blank value,
        // so such an item is classified but may then add no entries.
        var hasImage = hasFieldOfType(fields, IMAGE);
        var hasVideo = hasFieldOfType(fields, VIDEO);

        if (hasImage && hasVideo) {
            logInvalidContent(contentItem, shop, runId, "has both image and video fields");
            return Optional.empty();
        }

        if (hasImage) {
            return Optional.of(IMAGE);
        }
        if (hasVideo) {
            return Optional.of(VIDEO);
        }

        logInvalidContent(contentItem, shop, runId, "has neither image nor video fields");
        return Optional.empty();
    }

    private void logInvalidContent(SpContentDto contentItem, CsShopDto shop, String runId, String reason) {
        syncLogService.error(entry(SpSyncStage.CONTENT_ITEM, runId, shop)
                .contentId(contentItem.id())
                .externalId(contentItem.id())
                .errorType("INVALID_CONTENT")
                .message("SmartPlacement content %s %s, skipped".formatted(contentItem.id(), reason))
                .build());
    }

    /**
     * Only checks that a field object exists, not that its value is usable.
     */
    private static boolean hasFieldOfType(SpFieldsDto fields, AdsFileType type) {
        return Arrays.stream(PlaylistSize.values())
                .anyMatch(size -> size.field(fields, type) != null);
    }

    private Optional<PlaylistFile> resolvePlaylistFile(String externalId,
                                                       SpFieldDto field,
                                                       AdsFileType type,
                                                       CsShopDto shop,
                                                       String runId) {
        // A missing or blank URL yields no entry for this size, and nothing is logged.
        if (field == null || field.value() == null || field.value().isBlank()) {
            return Optional.empty();
        }

        syncLogService.info(entry(SpSyncStage.FILE_LOAD, runId, shop)
                .contentId(externalId)
                .externalId(externalId)
                .endpoint(field.value())
                .message("Getting %s file of SmartPlacement content %s".formatted(type, externalId))
                .build());

        // The same URL across sizes or items resolves to one stored file, because SpFileService
        // reuses files by download URL.
        var fileResult = spFileService.resolveFile(externalId, field.value(), type);
        if (fileResult.isLeft()) {
            syncLogService.error(entry(SpSyncStage.FILE_LOAD, runId, shop)
                    .contentId(externalId)
                    .externalId(externalId)
                    .endpoint(field.value())
                    .errorType("FILE_ERROR")
                    .message("Can not get file of SmartPlacement content %s: %s".formatted(externalId, fileResult.getLeft()))
                    .build());
            return Optional.empty();
        }

        var resolved = fileResult.get();
        var adsFile = resolved.file();

        // The origin description, "Downloaded" or "Reused already downloaded", opens the message.
        syncLogService.info(entry(SpSyncStage.FILE_LOAD, runId, shop)
                .contentId(externalId)
                .externalId(externalId)
                .endpoint(field.value())
                .adsFileId(adsFile.getId())
                .message("%s %s file %s of SmartPlacement content %s"
                        .formatted(resolved.origin().getDescription(), type, adsFile.getId(), externalId))
                .build());

        return Optional.of(PlaylistFile.builder()
                .fileId(adsFile.getId())
                .duration(resolveDuration(adsFile, externalId, field.value(), shop, runId))
                .build());
    }

    /// Image is shown for configured duration, video - for its own duration.
    private Integer resolveDuration(AdsFile adsFile, String externalId, String url, CsShopDto shop, String runId) {
        // Decided by the stored file's type, not by the field type the item was classified with.
        if (!VIDEO.equals(adsFile.getType())) {
            return imageDuration;
        }

        // A video of 12.3 seconds becomes 13: rounding up keeps the end of the video from being
        // cut off.
        if (adsFile.getDuration() != null && adsFile.getDuration() > 0) {
            return (int) Math.ceil(adsFile.getDuration());
        }

        // A null, zero or negative duration is logged as an error, but the entry is still kept
        // using the image duration.
        syncLogService.error(entry(SpSyncStage.FILE_LOAD, runId, shop)
                .contentId(externalId)
                .externalId(externalId)
                .endpoint(url)
                .adsFileId(adsFile.getId())
                .errorType("UNKNOWN_DURATION")
                .message(("Can not determine duration of video file %s of SmartPlacement content %s (duration is %s), " +
                        "using image duration %s s instead: the video may be cut off")
                        .formatted(adsFile.getId(), externalId, adsFile.getDuration(), imageDuration))
                .build());

        return imageDuration;
    }

    /**
     * Common base for log entries; callers add content ids, endpoint, file id and the message.
     */
    private static SpSyncLog.SpSyncLogBuilder entry(SpSyncStage stage, String runId, CsShopDto shop) {
        return SpSyncLog.builder()
                .stage(stage)
                .runId(runId)
                .shopId(shop.id())
                .shopCode(shop.code());
    }
}
