/*
 * Wires the playlist content cleanup schedule. The cleanup service is wrapped in a scheduler, and
 * the scheduler is wrapped in a runner.
 */
package su.obvaza.ads.application.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.ads.device.integration.scheduler.playlist.ClearPlaylistContentScheduler;
import su.obvaza.ads.device.integration.scheduler.playlist.ClearPlaylistContentSchedulerRunner;
import su.obvaza.ads.device.service.PlaylistContentCleanUpService;

@Configuration
public class PlaylistSchedulerConfig {

    /**
     * The runner takes the scheduler as a parameter, so Spring creates the scheduler bean first,
     * even though it is declared below.
     */
    @Bean
    public ClearPlaylistContentSchedulerRunner clearPlaylistContentSchedulerRunner(
            final ClearPlaylistContentScheduler clearPlaylistContentScheduler) {
        return new ClearPlaylistContentSchedulerRunner(clearPlaylistContentScheduler);
    }

    @Bean
    public ClearPlaylistContentScheduler clearPlaylistContentScheduler(
            final PlaylistContentCleanUpService playlistContentCleanUpService) {
        return new ClearPlaylistContentScheduler(playlistContentCleanUpService);
    }
}
