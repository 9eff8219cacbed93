/*
 * Stand-in for the maker's licence library (su.obvaza.licence): only the members ADS calls.
 */
package su.obvaza.licence.service;

import java.time.LocalDate;

public interface LicenceService {

    String getApplicationName();

    String getApplicationVersion();

    String getHardwareId();

    String getLicencePath();

    LocalDate getLastBuildDate();

    LocalDate getCurrentDate();
}
