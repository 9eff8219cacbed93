/*
 * Stand-in for the maker's licence library (su.obvaza.licence): only the members ADS calls.
 */
package su.obvaza.licence.objects;

public record LicenceExtendedFeature(String getName, String getEndDate, String getAmount) {
}
