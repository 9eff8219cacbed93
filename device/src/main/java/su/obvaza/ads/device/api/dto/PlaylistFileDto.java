package su.obvaza.ads.device.api.dto;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.PlaylistFile;

public record PlaylistFileDto(String id, Integer duration) {


    /**
     * The id must be a decimal number: "42" gives 42L, and anything else throws
     * NumberFormatException.
     */
    public PlaylistFile toDomain() {
        return PlaylistFile.builder()
                .fileId(Long.valueOf(id))
                .duration(duration)
                .build();
    }

    public static PlaylistFileDto fromDomain(PlaylistFile file) {
        return new PlaylistFileDto(String.valueOf(file.getFileId()), file.getDuration());
    }

    public static List<PlaylistFileDto> fromDomain(List<PlaylistFile> files) {
        return files.parallelStream().map(PlaylistFileDto::fromDomain).toList();
    }
}
