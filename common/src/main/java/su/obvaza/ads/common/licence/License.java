/*
 * Holds a parsed licence: its status, dates, product, keys and extended features. Player limits
 * are either set through the builder or, when left null, worked out on first access by summing the
 * amounts of active features with a matching name, then kept in the field.
 */
package su.obvaza.ads.common.licence;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder
public class License {
    private String fileName;
    private Status status;
    private LocalDate expirationDate;
    private LocalDate lastBuildDate;
    private String product;
    private String version;
    private Set<String> keys;
    private String type;
    private List<ExtendedFeatures> extendedFeature;
    private Long maxDesktopPlayers;
    private Long maxAndroidPlayers;

    public Long getMaxDesktopPlayers() {
        if (maxDesktopPlayers != null) {
            return maxDesktopPlayers;
        }
        // Once stored, the sum is not recomputed, so a feature that ends later keeps counting for
        // this object.
        maxDesktopPlayers = calculatePlayers("ads_desktop");
        return maxDesktopPlayers;
    }

    /**
     * For example, features ads_desktop 5 ending yesterday, ads_desktop 3 with no end date and
     * ads_android 2 give 3 desktop players; a null feature list gives 0.
     */
    private long calculatePlayers(String featureName) {
        if (extendedFeature == null) {
            return 0;
        }
        return extendedFeature.stream()
                .filter(feature -> featureName.equals(feature.getName()))
                .filter(this::isActive)
                .mapToLong(ExtendedFeatures::getAmount)
                .sum();
    }

    private boolean isActive(ExtendedFeatures feature) {
        // A feature ending today still counts, as only end dates before today are excluded.
        return feature.getEndDate() == null || !feature.getEndDate().isBefore(LocalDate.now());
    }

    public Long getMaxAndroidPlayers() {
        if (maxAndroidPlayers != null) {
            return maxAndroidPlayers;
        }
        maxAndroidPlayers = calculatePlayers("ads_android");
        return maxAndroidPlayers;
    }

    @Getter
    public static class ExtendedFeatures {
        private String name;
        private LocalDate endDate;
        private Long amount;

        public ExtendedFeatures(String name, LocalDate endDate, Long amount) {
            this.name = name;
            this.endDate = endDate;
            this.amount = amount;
        }
    }

    public enum Status {
        GOOD,
        EXPIRED,
        MAX_LIMIT,
        KEY_NOT_FOUND,
        KEY_TYPE_UNKNOWN,
        BUILD_DATE_EXCEED,
        BAD_VERSION,
        BAD_PRODUCT,
        BAD_EXPIRATION_DATE,
        NOT_FOUND
    }
}
