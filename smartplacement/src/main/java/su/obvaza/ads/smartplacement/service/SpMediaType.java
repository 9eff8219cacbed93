package su.obvaza.ads.smartplacement.service;

import java.util.Optional;

import org.apache.tika.Tika;

import su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpDownloadedFile;

/// Checks real type of downloaded file against type declared by SmartPlacement content fields.
/// Both the declared content type and the content signature detected by Tika are checked.
public final class SpMediaType {

    private static final Tika DETECTOR = new Tika();

    private static final String IMAGE_PREFIX = "image/";
    private static final String VIDEO_PREFIX = "video/";

    private SpMediaType() {
    }

    /// @return reason of mismatch, empty when file is of expected type
    public static Optional<String> mismatch(AdsFileType expected, SpDownloadedFile file) {
        var prefix = expectedPrefix(expected);
        // Types other than IMAGE and VIDEO are not checked and always pass.
        if (prefix == null) {
            return Optional.empty();
        }

        var declared = file.contentType();
        // A missing declared type is not a mismatch; the signature check alone decides then.
        if (declared != null && !declared.startsWith(prefix)) {
            return Optional.of("Content type %s is not %s".formatted(declared, prefix));
        }

        // The signature is checked even when the declared type matches, so a mislabeled body is
        // still rejected.
        var detected = DETECTOR.detect(file.content());
        if (detected == null || !detected.startsWith(prefix)) {
            return Optional.of("Content signature %s is not %s".formatted(detected, prefix));
        }

        return Optional.empty();
    }

    private static String expectedPrefix(AdsFileType expected) {
        if (AdsFileType.IMAGE == expected) {
            return IMAGE_PREFIX;
        }
        return AdsFileType.VIDEO == expected ? VIDEO_PREFIX : null;
    }
}
