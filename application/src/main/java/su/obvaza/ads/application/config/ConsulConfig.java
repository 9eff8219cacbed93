/*
 * Adds the Consul property file on the classpath to the Spring environment.
 */
package su.obvaza.ads.application.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:ads-v2-consul.properties")
public class ConsulConfig {

}
