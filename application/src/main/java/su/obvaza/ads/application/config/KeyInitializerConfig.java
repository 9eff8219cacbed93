/*
 * Creates the KeyStorage bean by loading a keystore from a file path with a password, both read
 * from properties with defaults.
 */
package su.obvaza.ads.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

import su.obvaza.ads.application.secutiry.KeyInitializer;
import su.obvaza.ads.common.encription.KeyStorage;

@Configuration
@Order(1)
public class KeyInitializerConfig {

    @Bean
    public KeyStorage keyStorage(
            @Value( "${keystore.path:keystore.bks}") String path,
            @Value( "${keystore.password:keystore-password-placeholder}") String password) {
        // KeyInitializer is returned as KeyStorage, so consumers such as ConnectionTaskProcessor
        // depend only on that type.
        return new KeyInitializer(path, password);
    }
}
