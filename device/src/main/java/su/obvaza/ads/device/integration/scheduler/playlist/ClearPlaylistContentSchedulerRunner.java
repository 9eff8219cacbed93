/*
 * Fires the playlist content cleanup on a cron schedule, by default every day at 03:00:00, and
 * routes each firing through the inherited oneThreadRun instead of calling the cleanup directly.
 */
package su.obvaza.ads.device.integration.scheduler.playlist;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.ads.device.integration.scheduler.SynchronizedScheduler;

@Slf4j
@RequiredArgsConstructor
public class ClearPlaylistContentSchedulerRunner extends SynchronizedScheduler {

    private final ClearPlaylistContentScheduler clearPlaylistContentScheduler;

    /**
     * Setting the ads.playlist.content.scheduler.cron property replaces this daily default.
     */
    @Scheduled(cron = "${ads.playlist.content.scheduler.cron:0 0 3 * * ?}")
    public void run() {
        oneThreadRun();
    }

    @Override
    protected void execute() {
        clearPlaylistContentScheduler.startCleanUp();
    }
}
