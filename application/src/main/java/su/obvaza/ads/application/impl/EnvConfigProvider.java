/*
 * Adapts a Spring Environment to the ConfigProvider interface, reading properties by key with
 * optional typed defaults.
 */
package su.obvaza.ads.application.impl;

import org.springframework.core.env.Environment;

import su.obvaza.ads.common.config.ConfigProvider;

public class EnvConfigProvider implements ConfigProvider {

    private final Environment env;

    public EnvConfigProvider(Environment env) {
        this.env = env;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(String key, T defaultValue) {
        // The target type comes from the default's runtime class, so the default must be non-null;
        // for example a default of 8080 reads the property as Integer.
        return env == null ? defaultValue : env.getProperty(key, (Class<T>) defaultValue.getClass(), defaultValue);
    }

    @Override
    public String getProperty(String key) {
        return env.getProperty(key);
    }
}
