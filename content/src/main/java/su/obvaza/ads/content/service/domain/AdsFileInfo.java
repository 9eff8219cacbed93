/*
 * Holds file data for the service layer. It is built either from a stored AdsFile entity or as a
 * bare directory entry, and it sorts files on disk into image, video, directory or unknown.
 */
package su.obvaza.ads.content.service.domain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.entity.FileTag;

public record AdsFileInfo(String id, String name, String path, AdsFileType type, Integer width, Integer height,
                          Double duration, List<FileTag> tags) {

    @Slf4j
    public enum AdsFileType {
        IMAGE, VIDEO, DIRECTORY, UNKNOWN;

        /**
         * Despite taking a name, this checks the filesystem. An existing directory wins; otherwise
         * the MIME type probed from the path decides by its image/ or video/ prefix.
         */
        public static AdsFileType fromMimeType(String fileName) {
            var path = Path.of(fileName);
            if (path.toFile().isDirectory()) {
                return DIRECTORY;
            }
            try {
                var mimeType = Files.probeContentType(path);
                return switch (mimeType) {
                    case String s when s.startsWith("image/") -> IMAGE;
                    case String s when s.startsWith("video/") -> VIDEO;
                    // probeContentType may return null when it cannot tell the type, and the null
                    // case maps that to UNKNOWN instead of failing the switch.
                    case null, default -> UNKNOWN;
                };
            } catch (IOException e) {
                // A probe failure is logged and becomes UNKNOWN rather than being thrown to the
                // caller.
                log.error("Cannot recognize the type of file {} because of error: {}", fileName, e.getMessage());
                return UNKNOWN;
            }
        }

    }

    /**
     * A directory entry has no id, dimensions, duration or tags, so those stay null.
     */
    public static AdsFileInfo directory(String name, String path) {
        return new AdsFileInfo(null, name, path, AdsFileType.DIRECTORY, null, null, null, null);
    }

    /**
     * The entity type is mapped by constant name, so a type with no constant of the same name here
     * makes valueOf throw IllegalArgumentException.
     */
    public static AdsFileInfo fromDao(AdsFile dao) {
        return new AdsFileInfo(String.valueOf(dao.getId()), dao.getName(), dao.getPath(), AdsFileType.valueOf(dao.getType().toString()),
                dao.getWidth(), dao.getHeight(), dao.getDuration(), dao.getTags());
    }
}
