/*
 * Turns a SmartPlacement content URL into a stored file through AdsFileService. A file already
 * recorded with the same download URL is reused. Otherwise SpFileDownloader downloads it,
 * SpMediaType checks it against the expected type, and it is saved under the SmartPlacement
 * directory with source SMART_PLACEMENT. Download, type and save failures come back as the left
 * side of an Either carrying a message. Stored SmartPlacement media files that are no longer used
 * are deleted one at a time, so a single failure does not stop the rest.
 */
package su.obvaza.ads.smartplacement.service;

import io.vavr.control.Either;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType;
import su.obvaza.ads.content.service.AdsFileService;
import su.obvaza.ads.content.service.domain.ExternalFileInfo;
import su.obvaza.ads.device.service.utils.NameSanitizer;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpDownloadedFile;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFileDownloader;

@Slf4j
@Service
@RequiredArgsConstructor
public class SpFileService {

    /// Directory in files root where all SmartPlacement files are stored.
    public static final String SP_DIRECTORY_NAME = "SmartPlacement";

    /**
     * Root of the files tree under which the SmartPlacement directory is ensured.
     */
    private static final String ROOT_PATH = "/";
    /**
     * A sanitized name made only of this character is treated as having no usable name.
     */
    private static final String UNSAFE_CHARACTER_REPLACEMENT = "_";

    private final AdsFileService adsFileService;
    private final SpFileDownloader fileDownloader;

    /// Returns SmartPlacement file stored in files directory.
    /// When a file with the same url was already downloaded, it is reused and not downloaded again.
    public Either<String, SpResolvedFile> resolveFile(String externalId, String url, AdsFileType type) {
        // Lookup by URL means a URL shared by several content items or playlist sizes is
        // downloaded once; a reused file is not type-checked again.
        var existing = adsFileService.findByDownloadUrl(url);
        if (existing.isPresent()) {
            log.debug("Reusing already downloaded file {} for url {}", existing.get().getId(), url);
            return Either.right(SpResolvedFile.reused(existing.get()));
        }

        // storeFile runs only after a successful download; a download failure passes through
        // unchanged as the left value.
        return fileDownloader.download(url)
                .flatMap(file -> storeFile(externalId, url, type, file));
    }

    /// Removes all SmartPlacement media files which are not among the given used ones.
    /// @return ids of deleted files
    public List<Long> deleteUnusedFiles(Collection<Long> usedFileIds) {
        // Copied into a set for fast membership checks; duplicate ids in the input do no harm.
        var used = new HashSet<>(usedFileIds);
        var deleted = new ArrayList<Long>();

        // Only media files with source SMART_PLACEMENT are candidates, so files from other sources
        // are never touched here.
        for (var fileId : adsFileService.getMediaFileIdsBySource(ContentSource.SMART_PLACEMENT)) {
            if (used.contains(fileId)) {
                continue;
            }

            try {
                // Deleting per file means a failure is logged and skipped; that id is then absent
                // from the returned list.
                adsFileService.delete(Collections.singletonList(fileId));
                deleted.add(fileId);
            } catch (RuntimeException e) {
                log.error("Can not delete unused SmartPlacement file {}", fileId, e);
            }
        }

        return deleted;
    }

    private Either<String, SpResolvedFile> storeFile(String externalId,
                                                     String url,
                                                     AdsFileType type,
                                                     SpDownloadedFile file) {
        // Checked before the directory is ensured and the file saved, so nothing is stored for a
        // mismatching download.
        var mismatch = SpMediaType.mismatch(type, file);
        if (mismatch.isPresent()) {
            log.error("Downloaded from {} is not expected media: {}", url, mismatch.get());
            return Either.left(mismatch.get());
        }

        // The target directory is obtained through ensureDirectory on every store, so no separate
        // setup step is needed.
        var fileInfo = new ExternalFileInfo(
                buildFileName(url, externalId),
                adsFileService.ensureDirectory(ROOT_PATH, SP_DIRECTORY_NAME),
                type,
                ContentSource.SMART_PLACEMENT,
                externalId,
                url
        );

        try {
            var saved = adsFileService.saveExternalFile(fileInfo, file.content());
            log.debug("Downloaded file {} from {}", saved.getId(), url);
            return Either.right(SpResolvedFile.downloaded(saved));
        } catch (RuntimeException e) {
            log.error("Can not save file downloaded from {}", url, e);
            return Either.left(e.getMessage());
        }
    }

    /// File name is the last part of file url. When it can not be extracted, external id is used instead.
    private String buildFileName(String url, String externalId) {
        // For the URL path "/media/promo.mp4" the candidate name is "promo.mp4" before sanitizing.
        // For the path "/" there is no file name, so the external id is used.
        try {
            var safeName = extractSafeFileName(url);
            return safeName != null ? safeName : externalId;
        } catch (URISyntaxException | InvalidPathException e) {
            log.debug("Can not extract file name from url {}: {}", url, e.getMessage());
            return externalId;
        }
    }

    private static String extractSafeFileName(String url) throws URISyntaxException {
        // The URI path excludes the query string and fragment, so they never reach the file name.
        var path = new URI(url).getPath();
        if (StringUtils.isBlank(path)) {
            return null;
        }

        var fileName = Path.of(path).getFileName();
        if (fileName == null) {
            return null;
        }

        var safeName = NameSanitizer.makeNameSafe(fileName.toString());
        // A blank result, or one made only of replacement characters, falls back to the external
        // id.
        if (StringUtils.isBlank(safeName) || StringUtils.containsOnly(safeName, UNSAFE_CHARACTER_REPLACEMENT)) {
            return null;
        }

        return safeName;
    }
}
