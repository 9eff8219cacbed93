/*
 * When a device's playlist assignment changes, rebuilds the device's full content set. It loads
 * the newly assigned playlists, converts each one to the shared-content form and hands all of
 * them, together with the current placeholder, to replacePlaylist for that device.
 */
package su.obvaza.ads.device.service.rule;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.service.DeviceService;
import su.obvaza.ads.device.service.PlaceholderService;
import su.obvaza.ads.sharecontent.service.ShareContentService;
import su.obvaza.ads.sharecontent.service.content.Placeholder;

@Component
@RequiredArgsConstructor
public class StartUnloadPlaylistAfterChanged implements EventListener<DeviceService.DevicePlaylistChanged> {

    private final PlaylistRepository playlistRepository;
    private final ShareContentService shareContentService;
    private final PlaylistConverter playlistConverter;
    private final PlaceholderService placeholderService;

    @Override
    public Class<DeviceService.DevicePlaylistChanged> getEventType() {
        return DeviceService.DevicePlaylistChanged.class;
    }

    @Override
    public void handle(DeviceService.DevicePlaylistChanged event) {
        // findAllById skips ids that have no row, so deleted playlists simply drop out; the result
        // order is set by the repository, not by the order of the ids.
        List<Playlist> playlists = playlistRepository.findAllById(event.getNewPlaylistIds());
        // Conversion runs in parallel, and toList still keeps the order of the loaded list.
        List<su.obvaza.ads.sharecontent.service.content.Playlist> sharePlaylists = playlists.parallelStream()
                .map(playlistConverter::convert)
                .toList();
        // The placeholder is sent along with the playlists, so the device receives both in a
        // single replace.
        Placeholder placeholder = Placeholder.fromPath(placeholderService.getCurrentPlaceholder());
        shareContentService.replacePlaylist(event.getDeviceId(), sharePlaylists, placeholder);
    }
}
