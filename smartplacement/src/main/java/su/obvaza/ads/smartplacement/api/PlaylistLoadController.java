/*
 * Exposes an admin-only POST endpoint that asks the playlist scheduler to start loading playlists
 * with the SmartPlacement executor. It answers 202 when the scheduler accepts the start. The bean
 * exists only when smart-placement.playlist.scheduler.enabled is true.
 */
package su.obvaza.ads.smartplacement.api;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.smartplacement.service.PlaylistLoadScheduler;
import su.obvaza.ads.smartplacement.service.SpPlaylistLoadExecutor;

@RestController
@RequestMapping("/smart-placement/playlists")
@ConditionalOnProperty(value = "smart-placement.playlist.scheduler.enabled", havingValue = "true")
@RequiredArgsConstructor
public class PlaylistLoadController {
    private final PlaylistLoadScheduler playlistLoadScheduler;
    private final SpPlaylistLoadExecutor playlistLoadExecutor;

    @PostMapping("/load")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> loadPlaylists() {
        if (playlistLoadScheduler.startLoadPlaylists(playlistLoadExecutor)) {
            return ResponseEntity.accepted().build();
        }
        // Any false result from the scheduler is answered with 409 Conflict and an empty body.
        return ResponseEntity.status(HttpStatus.CONFLICT).build();
    }
}
