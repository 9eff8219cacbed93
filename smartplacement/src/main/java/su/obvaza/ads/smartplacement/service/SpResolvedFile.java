/*
 * Pairs a stored AdsFile with whether it was freshly downloaded or reused, created by
 * SpFileService through the two factory methods. The origin description opens
 * SpPlaylistFileCollector's file-load log message.
 */
package su.obvaza.ads.smartplacement.service;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import su.obvaza.ads.content.persistance.entity.AdsFile;

/// File of SmartPlacement content, stored in files directory.
public record SpResolvedFile(AdsFile file, Origin origin) {

    public static SpResolvedFile downloaded(AdsFile file) {
        return new SpResolvedFile(file, Origin.DOWNLOADED);
    }

    public static SpResolvedFile reused(AdsFile file) {
        return new SpResolvedFile(file, Origin.REUSED);
    }

    @Getter
    @RequiredArgsConstructor
    public enum Origin {
        DOWNLOADED("Downloaded"),
        REUSED("Reused already downloaded");

        private final String description;
    }
}
