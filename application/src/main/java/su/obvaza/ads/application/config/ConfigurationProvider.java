/*
 * Provides the configuration-reading bean, backed by the Spring Environment, and the
 * property-reading bean, backed by the database.
 */
package su.obvaza.ads.application.config;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

import su.obvaza.ads.application.impl.EnvConfigProvider;
import su.obvaza.ads.common.config.ConfigProvider;
import su.obvaza.ads.common.config.PropertyProvider;

@Configuration
@Order(1)
public class ConfigurationProvider {

    private Environment environment;

    @Bean
    public ConfigProvider configProvider(Environment env) {
        return new EnvConfigProvider(env);
    }

    @Bean
    public PropertyProvider propertyProvider(DataSource dataSource) {
        return new PropertyProvider(dataSource);
    }
}
