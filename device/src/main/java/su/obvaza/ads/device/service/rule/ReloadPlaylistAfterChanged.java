/*
 * Reacts to a playlist being changed by pushing the updated playlist to every device that has it
 * assigned. handle first queries devices through a specification on playlists.id and does nothing
 * more than log when there are none. performUnloadPlaylist then loads the playlist once and runs
 * one upload task per device on virtual threads.
 */
package su.obvaza.ads.device.service.rule;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.specification.SpecificationBuilder;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.service.PlaylistService;
import su.obvaza.ads.device.service.TaskHandler;
import su.obvaza.ads.sharecontent.service.ShareContentService;

@Slf4j
@Component
@RequiredArgsConstructor
public class ReloadPlaylistAfterChanged implements EventListener<PlaylistService.PlaylistChanged> {

    private final DeviceRepository deviceRepository;
    private final PlaylistRepository playlistRepository;
    private final ShareContentService shareContentService;
    private final PlaylistConverter playlistConverter;

    @Override
    public Class<PlaylistService.PlaylistChanged> getEventType() {
        return PlaylistService.PlaylistChanged.class;
    }

    @Override
    public void handle(PlaylistService.PlaylistChanged event) {
        // Matches devices whose playlists collection contains an id equal to the event's playlist
        // id, compared as text.
        List<Device> devices = deviceRepository.findAll(
                SpecificationBuilder.<Device>create()
                        .hasField("playlists.id",
                                new TextFilter(Set.of(event.getPlaylistId().toString()), TextFilter.Operator.EQUALS))
                        .build()
        );
        if (CollectionUtils.isNotEmpty(devices)) {
            performUnloadPlaylist(event, devices);
        } else {
            log.debug("No device for reload playlist {}", event.getPlaylistId());
        }
    }

    /**
     * The playlist is loaded once for all devices; if it was deleted in the meantime, the method
     * logs and sends nothing.
     */
    private void performUnloadPlaylist(PlaylistService.PlaylistChanged event, List<Device> devices) {
        Optional<Playlist> playlist = playlistRepository.findById(event.getPlaylistId());
        if (playlist.isEmpty()) {
            log.debug("Playlist {} not found", event.getPlaylistId());
            return;
        }

        // Each device gets its own virtual thread; closing the executor at the end of
        // try-with-resources waits for submitted tasks to finish.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Callable<Void>> tasks = devices.stream().map(
                    device -> (Callable<Void>) () -> {
                        // The conversion runs inside each task, so file lookups repeat once per
                        // device.
                        shareContentService.unloadPlaylist(device.getId(), playlistConverter.convert(playlist.get()));
                        return null;
                    }
            ).toList();
            TaskHandler.invokeTasks(executor, tasks);
        } catch (Exception e) {
            log.error("Playlist unload error", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
