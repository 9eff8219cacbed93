/*
 * Configures the device module. It scans its service, persistence and integration packages,
 * creates the auth client for the external CS REST service at the configured base URL, and builds
 * the playlist content cleanup service.
 */
package su.obvaza.ads.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import su.obvaza.ads.application.service.CsAuthService;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.service.PlaylistContentCleanUpService;

@Configuration
@ComponentScan(basePackages = {
        "su.obvaza.ads.device.service",
        "su.obvaza.ads.device.persistance",
        "su.obvaza.ads.device.integration"
})
@EntityScan("su.obvaza.ads.device.persistance")
@EnableJpaRepositories("su.obvaza.ads.device.persistance")
public class ServiceDeviceConfig {

    @Bean
    public CsAuthService csAuthService(@Value("${cs.url:http://127.0.0.1:38051/CSrest/rest/}") String csUrl) {
        return new CsAuthService(csUrl);
    }

    @Bean
    public PlaylistContentCleanUpService playlistContentCleanUpService(
            final PlaylistRepository playlistRepository,
            final DeviceRepository deviceRepository,
            final EventPublisher eventPublisher,
            @Value("${ads.playlist.content.batch.size:250}") final Integer batchSize
    ) {
        // batchSize comes from ads.playlist.content.batch.size (default 250). The same
        // EventPublisher used elsewhere is passed in, so cleanup events go through the events
        // queue.
        return new PlaylistContentCleanUpService(playlistRepository, deviceRepository, eventPublisher, batchSize);
    }
}
