/*
 * Configures the share-content module. It scans its service, persistence and API packages, and
 * enables its JPA entities and repositories, which DeferredTaskConfig and SchedulerConfig rely on.
 */
package su.obvaza.ads.application.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ComponentScan(basePackages = {
        "su.obvaza.ads.sharecontent.service",
        "su.obvaza.ads.sharecontent.persistance",
        "su.obvaza.ads.sharecontent.api",

})
@EntityScan("su.obvaza.ads.sharecontent.persistance.entity")
@EnableJpaRepositories("su.obvaza.ads.sharecontent.persistance.repository")
public class ServiceShareContentConfig {
}
