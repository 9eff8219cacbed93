/*
 * Stand-in for the maker's licence library (su.obvaza.licence): only the members ADS calls.
 */
package su.obvaza.licence.service;

public abstract class BaseLicenceService implements LicenceService {
}
