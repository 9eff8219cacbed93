/*
 * Supplies the product-specific values a licence check needs: product name, a fixed version,
 * hardware id, build date and current date, plus a numeric version comparison. LicenseUnmarshaller
 * reads these getters to build its verification input, so changing a returned value changes how
 * every licence file is judged.
 */
package su.obvaza.ads.common.licence;

import java.time.LocalDate;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;

import su.obvaza.licence.service.BaseLicenceService;
import su.obvaza.licence.util.LicenceKeyGenerator;

@Slf4j
@RequiredArgsConstructor
public class AdsLicenceService extends BaseLicenceService {
    private static final String PRODUCT_NAME = "ADS";

    private final BuildProperties buildProperties;

    /**
     * The hardware id is logged even when it is empty, so the error line and an empty id appear
     * together.
     */
    public void printKey() {
        var hwId = getHardwareId();
        if (StringUtils.isEmpty(hwId)) {
            log.error("Can't build hardware id. See logs");
        }
        log.info("HW ID: {}", hwId);
    }

    public String getApplicationName() {
        return PRODUCT_NAME;
    }

    public String getApplicationVersion() {
        return "1";
    }

    public String getHardwareId() {
        return LicenceKeyGenerator.getLicenceKey(PRODUCT_NAME);
    }

    public String getLicencePath() {
        return "";
    }

    /**
     * The Spring build time is cut to a calendar date in UTC, while getCurrentDate uses the system
     * default zone.
     */
    public LocalDate getLastBuildDate() {
        return buildProperties.getTime().atZone(ZoneOffset.UTC).toLocalDate();
    }

    public LocalDate getCurrentDate() {
        return LocalDate.now();
    }

    /**
     * Both versions must be whole numbers and the service version must not exceed the licence
     * version: service "1" with licence "2" gives true, "3" with "2" gives false, and "1.0" fails
     * parsing and gives false.
     */
    public boolean isApplicationVersionCorrect(String serviceVersion, String licenceVersion) {
        if (serviceVersion == null || licenceVersion == null) {
            return false;
        }
        if (!isValidVersionFormat(licenceVersion) || !isValidVersionFormat(serviceVersion)) {
            return false;
        }
        return Integer.parseInt(serviceVersion) <= Integer.parseInt(licenceVersion);
    }

    private static boolean isValidVersionFormat(String version) {
        try {
            Integer.parseInt(version);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
