/*
 * Runs one pass of playlist content cleanup: the expired playlists are fetched from the cleanup
 * service once, and that same list is passed to content cleanup and then to expired-playlist
 * processing.
 */
package su.obvaza.ads.device.integration.scheduler.playlist;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.service.PlaylistContentCleanUpService;

@Slf4j
@RequiredArgsConstructor
public class ClearPlaylistContentScheduler {

    private final PlaylistContentCleanUpService playlistContentCleanUpService;

    public void startCleanUp() {
        log.info("Starting playlist content cleanup scheduler ...");
        List<Playlist> expiredPlaylists = playlistContentCleanUpService.findExpired();
        // Content is cleared before the playlists themselves are processed, and both calls work on
        // the one list fetched above.
        playlistContentCleanUpService.cleanUpPlaylistContent(expiredPlaylists);
        playlistContentCleanUpService.processExpiredPlaylists(expiredPlaylists);
        log.info("Clear playlist content scheduler has finished");
    }
}
