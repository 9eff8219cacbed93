package su.obvaza.ads.device.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.exception.BusinessError;
import su.obvaza.ads.common.filter.Pagination;
import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.entity.PlaylistFile;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.service.filter.PlaylistFilter;
import su.obvaza.ads.device.service.sorting.PlaylistSorting;
import su.obvaza.ads.device.service.utils.SpecificationUtil;
import su.obvaza.ads.sharecontent.service.UnloadLogService;

@Slf4j
@Service
@AllArgsConstructor
public class PlaylistService {

    private final PlaylistRepository playlistRepository;
    private final EventPublisher eventPublisher;
    private final UnloadLogService unloadLogService;
    private final DeviceRepository deviceRepository;

    /**
     * These fields are both copied and compared as a group. Adding one here makes it part of
     * copySettings and sameContent. Name, source and files are handled separately.
     */
    private static final List<Field<?>> SETTINGS = List.of(
            new Field<>(Playlist::getStartDate, Playlist::setStartDate),
            new Field<>(Playlist::getEndDate, Playlist::setEndDate),
            new Field<>(Playlist::getStartTime, Playlist::setStartTime),
            new Field<>(Playlist::getEndTime, Playlist::setEndTime),
            new Field<>(Playlist::getWidth, Playlist::setWidth),
            new Field<>(Playlist::getHeight, Playlist::setHeight),
            new Field<>(Playlist::getAutoDelete, Playlist::setAutoDelete),
            new Field<>(Playlist::getDays, Playlist::setDays)
    );

    public Long createPlaylist(Playlist playlist) {
        // Only playlists and files without ids are accepted, so creation never targets existing
        // rows.
        if (playlist.getId() != null || playlist.getFiles().parallelStream().anyMatch(p -> p.getId() != null)) {
            throw new BusinessError("someEntityContainsId", "A playlist or files have id");
        }
        checkAutoDeleteOption(playlist);
        playlist.updateStamp();
        return playlistRepository.save(playlist).getId();
    }

    public void deletePlaylist(List<Long> ids) {
        playlistRepository.deleteAllById(ids);
    }

    @Transactional
    public List<Long> deleteUnusedBySource(ContentSource source) {
        var ids = playlistRepository.collectUnusedIdsBySource(source);
        if (ids.isEmpty()) {
            return List.of();
        }
        playlistRepository.deleteAllById(ids);
        return ids;
    }

    public List<Long> getUsedFileIds() {
        return playlistRepository.collectUsedFileIds();
    }

    public void editPlaylist(Long id, Playlist playlist) {
        var currentPlaylist = playlistRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Playlist %s not exist".formatted(id)));
        // The playlist is looked up first, so an unknown id fails with IllegalArgumentException
        // before the auto-delete check runs.
        checkAutoDeleteOption(playlist);
        // The loaded collection is changed in place rather than replaced. The incoming file
        // entries are added as given, not copied.
        currentPlaylist.getFiles().clear();
        currentPlaylist.getFiles().addAll(playlist.getFiles());
        currentPlaylist.setName(playlist.getName());
        copySettings(playlist, currentPlaylist);
        currentPlaylist.updateStamp();
        playlistRepository.save(currentPlaylist);
        // There is no sameContent check here, so every edit publishes a change, even when nothing
        // differs.
        eventPublisher.publish(new PlaylistChanged(id));
    }

    @Transactional
    public boolean replaceContent(Playlist target, Playlist prototype, String name) {
        checkAutoDeleteOption(prototype);
        // If name, source, settings and ordered file list all match, nothing is saved and no event
        // is published.
        if (sameContent(target, prototype, name)) {
            return false;
        }
        target.setName(name);
        target.setSource(prototype.getSource());
        copySettings(prototype, target);
        // A target without a file list, such as one freshly built, gets an empty list so clear and
        // addAll can run.
        if (target.getFiles() == null) {
            target.setFiles(new ArrayList<>());
        }
        target.getFiles().clear();
        // New file entries are built from the prototype, so the prototype keeps its own
        // PlaylistFile instances.
        target.getFiles().addAll(copyFiles(prototype));
        target.updateStamp();
        playlistRepository.save(target);
        eventPublisher.publish(new PlaylistChanged(target.getId()));
        return true;
    }

    /**
     * The copy is neither saved nor checked for the auto-delete rule. It has no id until it is
     * persisted.
     */
    public Playlist copyOf(Playlist prototype, String name) {
        var copy = Playlist.builder()
                .name(name)
                .source(prototype.getSource())
                .build();
        copySettings(prototype, copy);
        copy.setFiles(copyFiles(prototype));
        return copy;
    }

    private static boolean sameContent(Playlist target, Playlist prototype, String name) {
        return Objects.equals(target.getName(), name)
               && target.getSource() == prototype.getSource()
               && SETTINGS.stream().allMatch(field -> field.same(target, prototype))
               && Objects.equals(filesKey(target), filesKey(prototype));
    }

    private static void copySettings(Playlist from, Playlist to) {
        SETTINGS.forEach(field -> field.copy(from, to));
    }

    /**
     * The key depends on order. File 7 at 10 and file 9 at 5 give ["7:10", "9:5"], and swapping
     * them counts as a change. A null file list equals an empty one.
     */
    private static List<String> filesKey(Playlist playlist) {
        if (playlist.getFiles() == null) {
            return List.of();
        }
        return playlist.getFiles().stream()
                .map(file -> file.getFileId() + ":" + file.getDuration())
                .toList();
    }

    private static List<PlaylistFile> copyFiles(Playlist prototype) {
        if (prototype.getFiles() == null) {
            return new ArrayList<>();
        }
        return prototype.getFiles().stream()
                .map(file -> PlaylistFile.builder()
                        .fileId(file.getFileId())
                        .duration(file.getDuration())
                        .build())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private record Field<T>(Function<Playlist, T> getter, BiConsumer<Playlist, T> setter) {
        void copy(Playlist from, Playlist to) {
            setter.accept(to, getter.apply(from));
        }

        /**
         * Objects.equals treats two nulls as the same value.
         */
        boolean same(Playlist first, Playlist second) {
            return Objects.equals(getter.apply(first), getter.apply(second));
        }
    }

    private static void checkAutoDeleteOption(Playlist playlist) {
        // A null autoDelete counts as disabled.
        if (Boolean.TRUE.equals(playlist.getAutoDelete()) && playlist.getEndDate() == null) {
            throw new BusinessError(
                    "endDateRequiredForAutoDelete",
                    "End date is required when auto_delete is enabled"
            );
        }
    }

    public PlaylistPageData getPlaylists(PlaylistFilter playlistFilter, PlaylistSorting sort, Pagination pagination) {
        Specification<Playlist> specification = SpecificationUtil.fromFilter(playlistFilter);
        // getOffset is used as the zero-based page index that PageRequest.of expects.
        Page<Playlist> page = playlistRepository.findAll(
            specification,
            PageRequest.of(
                pagination.getOffset(),
                pagination.getSize(),
                Sort.by(SortOrderHandler.getSortOrders(sort, "name"))
            )
        );
        return new PlaylistPageData(page.getContent(), page.getTotalElements());
    }

    public Map<Long, Pair<Long, Long>> calculateUnloadingStatistics(List<Playlist> playlists) {
        // Playlists missing from this map are sent with an empty device list.
        var usedStatistic = deviceRepository.getCountDeviceByPlaylistId(
            playlists.parallelStream().map(Playlist::getId).toList()
        );
        var findData = playlists.parallelStream()
            .map(pl -> new UnloadLogService.PlaylistFindInfo(
                pl.getId().toString(),
                usedStatistic.getOrDefault(pl.getId(), List.of()),
                pl.getStamp()
            ))
            .toList();
        // Playlist ids are sent as strings and parsed back to Long for the result keys.
        return unloadLogService.findAllForPlaylist(findData)
            .entrySet()
            .parallelStream()
            .collect(Collectors.toMap(
                e -> Long.valueOf(e.getKey()),
                e -> e.getValue()
            ));
    }

    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = false)
    @RequiredArgsConstructor
    public static class PlaylistChanged extends Event {
        private static final long serialVersionUID = 5096316074261919620L;
        private final Long playlistId;
    }
}
