/*
 * Spring configuration that brings the smart placement module into the application: it registers
 * components from its service, integration, persistance and api packages, and its JPA entities and
 * repositories from the persistance subpackages.
 */
package su.obvaza.ads.application.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ComponentScan(basePackages = {
        "su.obvaza.ads.smartplacement.service",
        "su.obvaza.ads.smartplacement.integration",
        "su.obvaza.ads.smartplacement.persistance",
        "su.obvaza.ads.smartplacement.api",
})
@EntityScan("su.obvaza.ads.smartplacement.persistance.entity")
@EnableJpaRepositories("su.obvaza.ads.smartplacement.persistance.repository")
public class ServiceSmartPlacementConfig {
}
