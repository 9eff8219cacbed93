/*
 * Runs the SmartPlacement playlist sync, either on the cron schedule or in the background on an
 * executor the caller supplies, with an atomic flag allowing one run at a time. Each run gets a
 * random run id that tags its log entries. A run first removes SmartPlacement playlists from
 * devices that lack display tags. Then, if a technical user is configured, it walks the connected
 * shops, loading content, grouping files by size and assigning one playlist per size to devices
 * with the matching tag. Unless interrupted, it deletes unused playlists and files, and in every
 * case it flushes the sync log.
 */
package su.obvaza.ads.smartplacement.service;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.time.DayOfWeek;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.device.integration.cashserver.CsTechUserExecutor;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.entity.PlaylistFile;
import su.obvaza.ads.device.service.DeviceService;
import su.obvaza.ads.device.service.PlaylistService;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpContentDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpNotConfiguredException;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncStage;

/**
 * Запускается по расписанию smart-placement.playlist.scheduler.cron или вручную через startLoadPlaylists.
 * Загружает для каждого подключённого магазина контент SmartPlacement и раскладывает его по плейлистам M и S.
 * Обработка ошибок для каждого магазина локальная. Все ошибки пишутся в журнал.
 * Ошибка выполнения самой задачи не выходит за её пределы.
 */
@RequiredArgsConstructor
@Slf4j
@Component
@ConditionalOnProperty(value = PlaylistLoadScheduler.ENABLED_PROPERTY, havingValue = "true")
public class PlaylistLoadScheduler {

    /**
     * Playlist loading job is activated by this property.
     */
    public static final String ENABLED_PROPERTY = "smart-placement.playlist.scheduler.enabled";

    /**
     * The default fires at 01:00:00 every day. An empty zone leaves Spring to use the server's
     * default time zone.
     */
    private static final String CRON_PROPERTY = "${smart-placement.playlist.scheduler.cron:0 0 1 * * *}";

    private static final String ZONE_PROPERTY = "${smart-placement.playlist.scheduler.zone:}";

    /**
     * This error type marks a run that stopped because of thread interruption, as opposed to a
     * failure.
     */
    public static final String INTERRUPTED_ERROR_TYPE = "Interrupted";

    /**
     * Имя плейлиста: код магазина и размер.
     */
    private static final String PLAYLIST_NAME_TEMPLATE = "SP %s %s";

    /**
     * Generated playlists are active on all seven days.
     */
    private static final List<DayOfWeek> ALL_WEEK = List.of(DayOfWeek.values());

    private final DeviceService deviceService;
    private final SpShopProvider shopProvider;
    private final SpContentLoader contentLoader;
    private final SpPlaylistFileCollector fileCollector;
    private final SpFileService spFileService;
    private final PlaylistService playlistService;
    private final SpSyncLogService syncLogService;
    private final CsTechUserExecutor techUserExecutor;

    /**
     * These are the device tags for M and S screens. A blank tag is left out of displayTags, but
     * tagOf still returns it when assigning that size.
     */
    @Value("${smart-placement.playlist.tag.m:displayM}")
    private String tagM;
    @Value("${smart-placement.playlist.tag.s:displayS}")
    private String tagS;

    /**
     * Blocks re-entry: the job runs both on the schedule and manually.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    @Scheduled(cron = CRON_PROPERTY, zone = ZONE_PROPERTY)
    public void loadPlaylists() {
        // compareAndSet admits only one caller, so a scheduled tick that finds a run in progress
        // is skipped rather than queued.
        if (!running.compareAndSet(false, true)) {
            log.debug("Playlist load is already in progress, scheduled run skipped");
            return;
        }
        try {
            doLoadPlaylists();
        } finally {
            // The flag is released in finally so the next tick can run however this one ended.
            running.set(false);
        }
    }

    /**
     * Starts the load in the background; returns false if a run is already in progress.
     */
    public boolean startLoadPlaylists(Executor executor) {
        // The flag is taken on the calling thread before submission, so two quick manual starts
        // cannot both queue a run.
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        try {
            executor.execute(() -> {
                try {
                    doLoadPlaylists();
                } finally {
                    // The worker thread releases the flag once its run ends.
                    running.set(false);
                }
            });
            return true;
        } catch (RuntimeException e) {
            // If execute throws, for example because the executor rejects the task, no worker will
            // ever release the flag, so it is released here before rethrowing.
            running.set(false);
            throw e;
        }
    }

    /**
     * Runs a single load. Any Throwable is logged and does not leave the method; an interruption is logged as shutdown.
     */
    private void doLoadPlaylists() {
        // The run id groups every log entry of this run, shop entries included.
        String runId = UUID.randomUUID().toString();
        log.debug("Playlist load scheduler started, run {}", runId);
        try {
            syncLogService.info(entry(SpSyncStage.RUN, runId)
                    .message("SmartPlacement playlist load started")
                    .build());
            unbindOrphanDevices(runId);
            // Without a technical user, shop loading is skipped and only an error is logged, but
            // orphan unbinding has already run and cleanup still follows.
            if (techUserExecutor.isConfigured()) {
                techUserExecutor.runAsTechUser(() -> loadPlaylistsOfConnectedShops(runId));
            } else {
                syncLogService.error(entry(SpSyncStage.RUN, runId)
                        .message("Property \"%s\" is not configured, playlists are not loaded"
                                .formatted("cs.tech.user"))
                        .build());
            }
            // The shop loop returns quietly when interrupted, leaving the flag set. Checking the
            // flag here skips cleanup and logs a shutdown instead of a normal finish.
            if (Thread.currentThread().isInterrupted()) {
                logShutdown(runId);
            } else {
                cleanUpGarbage(runId);
                syncLogService.info(entry(SpSyncStage.RUN, runId)
                        .message("SmartPlacement playlist load finished")
                        .build());
            }
        } catch (Throwable ex) {
            if (isInterruption(ex)) {
                // Catching an interruption-related exception may leave the flag cleared, so it is
                // set again for later checks and for the thread's owner.
                Thread.currentThread().interrupt();
                logShutdown(runId);
            } else {
                // If the exception has no message, its simple class name is used, so the entry
                // never shows "null".
                syncLogService.error(entry(SpSyncStage.RUN, runId)
                        .message("Unprocessed error: \"%s\""
                                .formatted(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()))
                        .build(), ex);
            }
        } finally {
            // флаг прерывания снимается на время flush, чтобы журнал был записан, и затем восстанавливается
            boolean interrupted = Thread.interrupted();
            try {
                syncLogService.flush();
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        log.debug("Playlist load scheduler finished, run {}", runId);
    }

    /**
     * Штатная остановка по прерыванию отмечается в журнале типом ошибки Interrupted.
     */
    private void logShutdown(String runId) {
        syncLogService.error(entry(SpSyncStage.RUN, runId)
                .errorType(INTERRUPTED_ERROR_TYPE)
                .message("SmartPlacement playlist load is stopped: the application is shutting down")
                .build());
    }

    private void loadPlaylistsOfConnectedShops(String runId) {
        // The loop stops between shops when the thread is interrupted or when
        // loadShopPlaylistsSafely returns false. The shop list is fetched once, up front.
        for (CsShopDto shop : shopProvider.findConnectedShops(runId, displayTags())) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (!loadShopPlaylistsSafely(shop, runId)) {
                return;
            }
        }
    }

    /**
     * Ошибки обрабатываются локально на магазин: сбой одного магазина не останавливает остальные.
     * Возвращает true, когда цикл по магазинам можно продолжить; ненастроенный SmartPlacement и прерывание
     * его останавливают.
     */
    private boolean loadShopPlaylistsSafely(CsShopDto shop, String runId) {
        try {
            loadShopPlaylists(shop, runId);
            return true;
        } catch (SpNotConfiguredException e) {
            // настройка общая для всех магазинов - продолжать цикл бессмысленно
            syncLogService.error(entry(SpSyncStage.RUN, runId)
                    .errorType(SpNotConfiguredException.ERROR_TYPE)
                    .message("SmartPlacement playlist load is stopped: %s".formatted(e.getMessage()))
                    .build());
            return false;
        } catch (Throwable e) {
            // Error тоже перехватывается, чтобы сбой одного магазина не останавливал синхронизацию
            if (isInterruption(e)) {
                // The flag is set again so that, once the loop returns, doLoadPlaylists sees it
                // and logs a shutdown instead of running cleanup.
                Thread.currentThread().interrupt();
                return false;
            }
            syncLogService.error(entry(SpSyncStage.SHOP, runId, shop)
                    .message("Unexpected error while loading playlists of shop %s"
                            .formatted(shop.code()))
                    .build(), e);
            // Any other failure is logged against this shop, and the loop moves on to the next
            // one.
            return true;
        }
    }

    /**
     * Прерывание распознаётся по флагу потока или по причине в цепочке исключений.
     */
    private static boolean isInterruption(Throwable error) {
        // The current thread's flag is checked first. Otherwise the whole cause chain is walked,
        // so an InterruptedException wrapped in another exception still counts as an interruption.
        return Thread.currentThread().isInterrupted() || ExceptionUtils.getThrowableList(error)
                .stream()
                .anyMatch(cause -> cause instanceof InterruptedException
                        || cause instanceof InterruptedIOException
                        || cause instanceof ClosedByInterruptException);
    }

    private void loadShopPlaylists(CsShopDto shop, String runId) {
        syncLogService.info(entry(SpSyncStage.SHOP, runId, shop)
                .message("Shop processing started")
                .build());
        // An empty Optional ends this shop's processing with no assignment, so its devices keep
        // their current playlists and no finish entry is logged.
        Optional<List<SpContentDto>> content = contentLoader.loadContent(shop, runId);
        if (content.isEmpty()) {
            return;
        }
        Map<PlaylistSize, List<PlaylistFile>> filesBySize = fileCollector.collect(content.get(), shop, runId);
        // Every size is processed, so collect must return a list, possibly empty, for each size.
        for (PlaylistSize size : PlaylistSize.values()) {
            Optional<Playlist> prototype = buildPrototype(shop, size, filesBySize.get(size), runId);
            // An empty prototype is still passed on, which lets assignPlaylist remove that size's
            // SmartPlacement playlists from the shop's devices.
            assignPlaylist(shop, size, prototype, runId);
        }
        syncLogService.info(entry(SpSyncStage.SHOP, runId, shop)
                .message("Shop processing finished")
                .build());
    }

    /**
     * Отсутствие контента - не ошибка, поэтому запись журнала уровня INFO.
     */
    private Optional<Playlist> buildPrototype(CsShopDto shop, PlaylistSize size, List<PlaylistFile> files, String runId) {
        if (files.isEmpty()) {
            syncLogService.info(entry(SpSyncStage.PLAYLIST_SAVE, runId, shop)
                    .message("No %s content, playlist is not created".formatted(size))
                    .build());
            return Optional.empty();
        }
        // For example, shop code 0042 and size M give the name "SP 0042 M".
        Playlist prototype = Playlist.builder()
                .name(PLAYLIST_NAME_TEMPLATE.formatted(shop.code(), size))
                .source(ContentSource.SMART_PLACEMENT)
                .days(ALL_WEEK)
                .files(files)
                .build();
        syncLogService.info(entry(SpSyncStage.PLAYLIST_SAVE, runId, shop)
                .message("Prepared %s content with %s file(s)".formatted(size, files.size()))
                .build());
        return Optional.of(prototype);
    }

    private void assignPlaylist(CsShopDto shop, PlaylistSize size, Optional<Playlist> prototype, String runId) {
        String tagTitle = tagOf(size);
        try {
            // This returns the ids of devices whose playlist changed, and an empty list means
            // nothing changed for this size and tag.
            List<String> deviceIds = deviceService.assignPlaylistBySource(shop.id(), tagTitle, ContentSource.SMART_PLACEMENT, prototype);
            if (deviceIds.isEmpty()) {
                syncLogService.info(entry(SpSyncStage.PLAYLIST_ASSIGN, runId, shop)
                        .message("No %s playlist changes for devices with tag %s".formatted(size, tagTitle))
                        .build());
                return;
            }
            // The message depends on the prototype: without one the devices lost their playlist,
            // otherwise it was replaced.
            syncLogService.info(entry(SpSyncStage.PLAYLIST_ASSIGN, runId, shop)
                    .message(prototype.isEmpty()
                            ? "Removed %s playlist(s) from device(s) %s".formatted(size, deviceIds)
                            : "Updated %s playlist(s) of device(s) %s".formatted(size, deviceIds))
                    .build());
        } catch (RuntimeException e) {
            // The failure is logged per size, so an error for M still lets S be assigned and the
            // shop finish normally.
            syncLogService.error(entry(SpSyncStage.PLAYLIST_ASSIGN, runId, shop)
                    .message("Can not assign %s playlist to devices with tag %s".formatted(size, tagTitle))
                    .build(), e);
        }
    }

    /**
     * Снимает плейлисты SmartPlacement с устройств, у которых больше нет тегов экранов: прогон по магазинам
     * такие устройства не затрагивает.
     */
    private void unbindOrphanDevices(String runId) {
        try {
            // This runs before the shop loop, and it runs even without a technical user, because
            // the per-shop pass only reaches devices that carry a display tag.
            List<String> deviceIds = deviceService.unbindFromUntaggedDevices(ContentSource.SMART_PLACEMENT, displayTags());
            for (String deviceId : deviceIds) {
                syncLogService.info(entry(SpSyncStage.PLAYLIST_ASSIGN, runId)
                        .message("Removed playlist(s) from device %s: it has no display tag or shop anymore".formatted(deviceId))
                        .build());
            }
        } catch (RuntimeException e) {
            syncLogService.error(entry(SpSyncStage.PLAYLIST_ASSIGN, runId)
                    .message("Can not remove playlists from devices without display tags")
                    .build(), e);
        }
    }

    private String tagOf(PlaylistSize size) {
        // The switch covers both constants, so adding a size without extending it fails to
        // compile.
        return switch (size) {
            case M -> tagM;
            case S -> tagS;
        };
    }

    /**
     * Теги размеров, без пустых: это набор тегов экранов SmartPlacement.
     */
    private Set<String> displayTags() {
        // If tagM is displayM and tagS is blank, the result is {displayM}. The LinkedHashSet keeps
        // M before S and collapses equal tags into one.
        return Stream.of(PlaylistSize.values())
                .map(this::tagOf)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private void cleanUpGarbage(String runId) {
        try {
            // Playlists are deleted first, so files used only by those playlists are already
            // absent from getUsedFileIds and are removed as unused in the next step.
            List<Long> deletedPlaylists = playlistService.deleteUnusedBySource(ContentSource.SMART_PLACEMENT);
            List<Long> deletedFiles = spFileService.deleteUnusedFiles(playlistService.getUsedFileIds());
            syncLogService.info(entry(SpSyncStage.CLEANUP, runId)
                    .message("Deleted %s unused playlist(s) %s and %s unused file(s) %s"
                            .formatted(deletedPlaylists.size(), deletedPlaylists, deletedFiles.size(), deletedFiles))
                    .build());
        } catch (RuntimeException e) {
            syncLogService.error(entry(SpSyncStage.CLEANUP, runId)
                    .message("Can not clean up SmartPlacement garbage")
                    .build(), e);
        }
    }

    /**
     * This starts a run-level log entry. Callers add the message, error type or shop and call
     * build.
     */
    private static SpSyncLog.SpSyncLogBuilder entry(SpSyncStage stage, String runId) {
        return SpSyncLog.builder()
                .stage(stage)
                .runId(runId);
    }

    /**
     * This is the same as the run-level entry, with the shop's id and code added for per-shop
     * stages.
     */
    private static SpSyncLog.SpSyncLogBuilder entry(SpSyncStage stage, String runId, CsShopDto shop) {
        return entry(stage, runId)
                .shopId(shop.id())
                .shopCode(shop.code());
    }

}
