/*
 * Entry points for managing devices and their content. Device configs are upserted or removed
 * through the repository, and connection work is handed to the deferred task executor. Playlist
 * and placeholder changes are delegated to ContentLoader. Deletion ties these together: it cancels
 * the device's tasks, clears its sync catalog, drops its config and announces the removal as an
 * event.
 */
package su.obvaza.ads.sharecontent.service;

import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalogResolver;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;
import su.obvaza.ads.sharecontent.service.content.ContentLoader;
import su.obvaza.ads.sharecontent.service.content.Placeholder;
import su.obvaza.ads.sharecontent.service.content.Playlist;
import su.obvaza.ads.sharecontent.service.task.executor.DeferredTaskExecutor;
import su.obvaza.ads.sharecontent.service.task.executor.processor.connection.DeviceConnectionTask;

@Service
@RequiredArgsConstructor
public class ShareContentService {
    private final DeferredTaskExecutor executor;
    private final DeviceConfigRepository deviceConfigRepository;
    private final SyncCatalogResolver syncCatalogResolver;
    private final ContentLoader contentLoader;
    private final EventPublisher eventPublisher;

    public void runConnectDevice(String deviceId) {
        executor.loadTask(DeviceConnectionTask.create(deviceId));
    }

    /**
     * Works as an upsert: an existing config is loaded and overwritten, otherwise a fresh one is
     * created and given the id. Every field is copied from the body, so a null in the body is
     * written as is.
     */
    public void updateConfigForDevice(String deviceId, UpdateConfigBody newConfig) {
        DeviceConfig deviceConfig = deviceConfigRepository.findById(deviceId)
                .orElseGet(DeviceConfig::new);
        deviceConfig.setDeviceId(deviceId);
        deviceConfig.setHost(newConfig.host());
        deviceConfig.setUnloadSpeedLimit(newConfig.speedLimit());
        deviceConfig.setMemoryQuota(newConfig.memoryQuota());
        deviceConfig.setDeviceType(newConfig.type());
        deviceConfigRepository.save(deviceConfig);
    }

    /**
     * Tasks are cancelled before the catalog is cleared. An exception from any step stops the
     * rest, so ConfigurationRemoved is published only after the config has been deleted.
     */
    public void deleteDevice(String deviceId) {
        executor.cancelAllTaskForDevice(deviceId);
        syncCatalogResolver.createOrOpenForDevice(deviceId).clearContent();
        deviceConfigRepository.deleteById(deviceId);
        eventPublisher.publish(new ConfigurationRemoved(deviceId));
    }

    public void replacePlaylist(String deviceId, List<Playlist> playlists, Placeholder placeholder) {
        contentLoader.replacePlaylists(deviceId, playlists, placeholder);
    }

    public void unloadPlaylist(String deviceId, Playlist playlist) {
        contentLoader.unloadPlaylists(deviceId, List.of(playlist), null);
    }

    /**
     * Uses the same unload call as unloadPlaylist but with an empty playlist list, so only the
     * placeholder is supplied.
     */
    public void replacePlaceholder(String deviceId, Placeholder placeholder) {
        contentLoader.unloadPlaylists(deviceId, List.of(), placeholder);
    }

    @Data
    public static class ConfigurationRemoved extends Event {
        private static final long serialVersionUID = 2399886240055970367L;
        private final String deviceId;
    }

    public record UpdateConfigBody(String host, Integer speedLimit, Integer memoryQuota, String type) {

    }
}
