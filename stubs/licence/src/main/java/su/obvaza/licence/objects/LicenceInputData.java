/*
 * Stand-in for the maker's licence library (su.obvaza.licence): only the members ADS calls.
 */
package su.obvaza.licence.objects;

import java.time.LocalDate;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LicenceInputData {
    private String applicationName;
    private String applicationVersion;
    private LocalDate currentDate;
    private LocalDate lastBuildDate;
    private String hardwareId;
    private String licence;
    private String licencePath;
}
