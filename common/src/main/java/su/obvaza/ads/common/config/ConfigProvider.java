/*
 * Contract for reading configuration values by key, optionally with a typed fallback.
 */
package su.obvaza.ads.common.config;

public interface ConfigProvider {

    <T> T getProperty(final String key, T defaultValue);

    String getProperty(final String key);
}
