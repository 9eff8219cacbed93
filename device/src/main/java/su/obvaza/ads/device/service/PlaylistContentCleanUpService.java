/*
 * Handles playlists that have auto-delete enabled and an end date before today.
 * cleanUpPlaylistContent strips those playlists from every device that references them in one
 * transaction, saves the devices and publishes one batch of DevicePlaylistChanged events.
 * processExpiredPlaylists deletes the playlist rows themselves in chunks of batchSize outside any
 * surrounding transaction.
 */
package su.obvaza.ads.device.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;

@RequiredArgsConstructor
@Slf4j
public class PlaylistContentCleanUpService {

    private final PlaylistRepository playlistRepository;
    private final DeviceRepository deviceRepository;
    private final EventPublisher eventPublisher;
    private final Integer batchSize;

    @Transactional
    public void cleanUpPlaylistContent(final List<Playlist> expired) {
        if (CollectionUtils.isEmpty(expired)) {
            return;
        }

        List<Long> expiredIds = expired.stream().map(Playlist::getId).toList();
        // Loads every device that references at least one expired playlist; with no such device,
        // nothing is saved and an empty event batch is published.
        List<Device> devices = deviceRepository.findByPlaylistsIdIn(expiredIds);

        for (Device device : devices) {
            Set<Long> toRemove = device.getPlaylists().stream()
                    .map(Playlist::getId)
                    .collect(Collectors.toSet());
            // Example: for a device with playlists 1, 2 and 3 and expired ids 2 and 5, toRemove
            // becomes {2}, leaving 1 and 3.
            toRemove.retainAll(expiredIds);

            if (!toRemove.isEmpty()) {
                ArrayList<Playlist> newList = device.getPlaylists().stream()
                        .filter(p -> !toRemove.contains(p.getId()))
                        .collect(Collectors.toCollection(ArrayList::new));
                // Replaces the collection with a fresh mutable list instead of editing the old
                // one.
                device.setPlaylists(newList);
            }
        }

        deviceRepository.saveAll(devices);

        List<Event> events = new ArrayList<>();
        // Every loaded device gets an event carrying its remaining playlist ids, built after
        // saveAll.
        for (Device device : devices) {
            Set<Long> newIds = device.getPlaylists().stream().map(Playlist::getId).collect(Collectors.toSet());
            events.add(new DeviceService.DevicePlaylistChanged(device.getId(), newIds));
        }
        eventPublisher.publishBatch(events);
    }

    public List<Playlist> findExpired() {
        List<Playlist> expired = playlistRepository.findAllByAutoDeleteIsTrueAndEndDateIsNotNullAndEndDateBefore(LocalDate.now());
        if (expired.isEmpty()) {
            return Collections.emptyList();
        }
        return expired;
    }

    /**
     * NOT_SUPPORTED suspends any caller transaction, so each batch delete commits on its own and a
     * later failure leaves earlier batches deleted.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void processExpiredPlaylists(final List<Playlist> expired) {
        if (CollectionUtils.isEmpty(expired)) {
            return;
        }

        deleteExpiredPlaylists(expired);
    }

    private void deleteExpiredPlaylists(List<Playlist> expiredPlaylists) {
        // Steps by batchSize, which must be positive; for 250 playlists and a batchSize of 100,
        // the batches cover 0–100, 100–200 and 200–250.
        for (int i = 0; i < expiredPlaylists.size(); i += batchSize) {
            int to = Math.min(i + batchSize, expiredPlaylists.size());
            List<Playlist> batch = expiredPlaylists.subList(i, to);
            playlistRepository.deleteAllInBatch(batch);
        }
    }
}
