/*
 * Turns raw licence file bytes into a License. unmarshalling gathers product name, version,
 * hardware id, dates and path from the given LicenceService, adds the file text decoded as UTF-8,
 * and passes it to LicenceVerificationService. licenseInfoToLicense then maps the returned info
 * and error code onto License fields and statuses.
 */
package su.obvaza.ads.common.licence;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.licence.objects.LicenceExtendedFeature;
import su.obvaza.licence.objects.LicenceInfo;
import su.obvaza.licence.objects.LicenceInputData;
import su.obvaza.licence.service.LicenceService;
import su.obvaza.licence.service.LicenceVerificationService;

public class LicenseUnmarshaller {
    private final LicenceService licenceService;
    private final LicenceVerificationService licenceVerificationService;

    public LicenseUnmarshaller(LicenceService licenceService) {
        this.licenceService = licenceService;
        this.licenceVerificationService = new LicenceVerificationService(licenceService);
    }

    public License unmarshalling(LicenseFile licenceFile) {
        final var licenceInputData = LicenceInputData.builder()
                .applicationName(licenceService.getApplicationName())
                .applicationVersion(licenceService.getApplicationVersion())
                .currentDate(licenceService.getCurrentDate())
                .hardwareId(licenceService.getHardwareId())
                .lastBuildDate(licenceService.getLastBuildDate())
                .licence(new String(licenceFile.data(), StandardCharsets.UTF_8))
                .licencePath(licenceService.getLicencePath())
                .build();
        final var info = licenceVerificationService.getLicenceInfo(licenceInputData);
        return licenseInfoToLicense(licenceFile.fileName(), info);
    }

    /**
     * Feature end dates and the top-level dates pass through extractLocalDate, so an empty string
     * becomes null; each feature amount is boxed into a Long for License.ExtendedFeatures.
     */
    private static License licenseInfoToLicense(String fileName, LicenceInfo licenceInfo) {
        final List<License.ExtendedFeatures> extendedFeatures = new ArrayList<>();
        if (licenceInfo.getLicenceItem() != null) {
            for (LicenceExtendedFeature licenceExtendedFeature : licenceInfo.getLicenceItem().getExtendedFeatures()) {
                extendedFeatures.add(new License.ExtendedFeatures(
                        licenceExtendedFeature.getName(),
                        extractLocalDate(licenceExtendedFeature.getEndDate()),
                        Long.valueOf(licenceExtendedFeature.getAmount())));
            }
        }

        // Only six error codes get their own status, and every other code falls to NOT_FOUND; note
        // that BUILD_DATE_EXPIRED maps to EXPIRED.
        final License.Status status = switch (licenceInfo.getErrorCode()) {
            case OK -> License.Status.GOOD;
            case BUILD_DATE_EXPIRED -> License.Status.EXPIRED;
            case INVALID_TYPE_KEY -> License.Status.KEY_TYPE_UNKNOWN;
            case INVALID_TYPE_PRODUCT -> License.Status.BAD_PRODUCT;
            case KEY_LICENCE_NOT_FOUND -> License.Status.KEY_NOT_FOUND;
            case INVALID_VERSION_PRODUCT -> License.Status.BAD_VERSION;
            default -> License.Status.NOT_FOUND;
        };

        // The status comes from the error code in both branches, so a licence with full details
        // can still be non-GOOD, for example BAD_VERSION.
        if (licenceInfo.getLicenceItem() != null) {
            return License.builder()
                    .expirationDate(extractLocalDate(licenceInfo.getLicenceItem().getExpirationDate()))
                    .keys(licenceInfo.getLicenceItem().getKeys())
                    .lastBuildDate(extractLocalDate(licenceInfo.getLicenceItem().getLastBuildDate()))
                    .product(licenceInfo.getLicenceItem().getProduct())
                    .type(licenceInfo.getLicenceType().name())
                    .version(licenceInfo.getLicenceItem().getVersion())
                    .extendedFeature(extendedFeatures)
                    .fileName(fileName)
                    .status(status)
                    .build();
        } else {
            // Without a licence item only the status, the file name and an empty key set are
            // filled; dates, product and features stay null, so both player limits compute to 0.
            return License.builder()
                    .keys(Collections.emptySet())
                    .status(status)
                    .fileName(fileName)
                    .build();
        }
    }

    /**
     * Null or empty text gives null; any other text must be an ISO year-month-day date, or
     * LocalDate.parse throws DateTimeParseException out of unmarshalling.
     */
    private static LocalDate extractLocalDate(String stringValue) {
        return StringUtils.isEmpty(stringValue) ? null : LocalDate.parse(stringValue);
    }
}
