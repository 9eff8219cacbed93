/*
 * Screen sizes M and S, each holding the functions that read its image field and video field from
 * a SmartPlacement field set.
 */
package su.obvaza.ads.smartplacement.service;

import java.util.function.Function;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldsDto;

/**
 * Размер экрана, по которому контент уходит в свой плейлист
 *
 */
public enum PlaylistSize {
    M(SpFieldsDto::imageM, SpFieldsDto::videoM),
    S(SpFieldsDto::imageS, SpFieldsDto::videoS);

    private final Function<SpFieldsDto, SpFieldDto> imageField;
    private final Function<SpFieldsDto, SpFieldDto> videoField;

    PlaylistSize(Function<SpFieldsDto, SpFieldDto> imageField, Function<SpFieldsDto, SpFieldDto> videoField) {
        this.imageField = imageField;
        this.videoField = videoField;
    }

    public SpFieldDto field(SpFieldsDto fields, AdsFile.AdsFileType type) {
        // Any type other than IMAGE, null included, selects the video field.
        return AdsFile.AdsFileType.IMAGE.equals(type) ? imageField.apply(fields) : videoField.apply(fields);
    }

}
