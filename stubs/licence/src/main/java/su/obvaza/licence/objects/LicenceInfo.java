/*
 * Stand-in for the maker's licence library (su.obvaza.licence): only the members ADS calls.
 */
package su.obvaza.licence.objects;

import java.util.List;
import java.util.Set;

public record LicenceInfo(LicenceItem getLicenceItem, ErrorCode getErrorCode, LicenceType getLicenceType) {

    public record LicenceItem(List<LicenceExtendedFeature> getExtendedFeatures, String getExpirationDate,
                              Set<String> getKeys, String getLastBuildDate, String getProduct, String getVersion) {
    }

    public enum ErrorCode {
        OK,
        BUILD_DATE_EXPIRED,
        INVALID_TYPE_KEY,
        INVALID_TYPE_PRODUCT,
        KEY_LICENCE_NOT_FOUND,
        INVALID_VERSION_PRODUCT
    }

    public enum LicenceType {
        COMMERCIAL,
        TRIAL
    }
}
