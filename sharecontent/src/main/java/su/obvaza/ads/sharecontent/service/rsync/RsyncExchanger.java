/*
 * Pushes prepared content to every device found in the sync catalog and reports each outcome as an
 * event. exchange processes all devices in parallel. For each device, unloadContentToTheDevice
 * loads the config, checks the memory quota, picks an rsync or AdSync process from the catalog's
 * exchange type and runs it. When that succeeds and the transaction file is pure, the section
 * versions in playlist.ini are stored as unload log records, but only if nothing remains to
 * update. Success and critical failures are published as ExchangeEvent subclasses.
 */
package su.obvaza.ads.sharecontent.service.rsync;

import io.vavr.control.Either;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.time.TimeProvider;
import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;
import su.obvaza.ads.sharecontent.persistance.entity.UnloadedLog;
import su.obvaza.ads.sharecontent.persistance.filesystem.AdSyncProperties;
import su.obvaza.ads.sharecontent.persistance.filesystem.ExchangeProperties;
import su.obvaza.ads.sharecontent.persistance.filesystem.RsyncExchangeProperties;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalog;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalogResolver;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;
import su.obvaza.ads.sharecontent.persistance.repository.UnloadLogRepository;
import su.obvaza.ads.sharecontent.service.content.IniContentFile;
import su.obvaza.ads.sharecontent.service.content.TransactionFile;

@Slf4j
@Component
@AllArgsConstructor
public class RsyncExchanger {

    private final SyncCatalogResolver syncCatalogResolver;
    private final DeviceConfigRepository deviceConfigRepository;
    private final UnloadLogRepository unloadLogRepository;
    private final EventPublisher eventPublisher;

    public void exchange() {
        Set<String> deviceIds = syncCatalogResolver.scanDeviceIds();
        // The common fork-join pool runs the devices concurrently. Each device is wrapped in its
        // own try, so one failure does not stop the others, and each device's failure is reported
        // on its own.
        deviceIds.parallelStream().forEach(deviceId -> {
            try {
                this.unloadContentToTheDevice(deviceId);
            } catch (Exception ex) {
                // Only the direct cause is checked. A ClosedChannelException there is logged at
                // debug with no event. Any other failure, including a missing device config,
                // publishes a critical error event.
                if (ex.getCause() instanceof ClosedChannelException) {
                    log.debug("The channel was closed during the exchange for device {}", deviceId);
                } else {
                    log.error("Can not start rsync exchange for device {}", deviceId, ex);
                    eventPublisher.publish(new ExchangeEvent.ExchangeCriticalError(deviceId, "Can not start rsync exchange for device %s".formatted(deviceId)));
                }
            }
        });
    }

    public void unloadContentToTheDevice(String deviceId) throws IOException {
        // A missing config throws here, before the catalog is opened or any transfer starts.
        DeviceConfig config = deviceConfigRepository.findById(deviceId).orElseThrow(() -> new IllegalStateException("Device config not found"));
        SyncCatalog syncCatalog = syncCatalogResolver.createOrOpenForDevice(deviceId);

        // Проверка на превышение лимита памяти
        Double contentSizeInMB = syncCatalog.getContentSizeInMB();
        Integer currentMemoryLimit = config.getMemoryQuota();
        // A null or zero quota means no limit. With a quota of 100 and 120.5 MB of content, the
        // exchange is cancelled and a critical error is published, and nothing is transferred.
        if (currentMemoryLimit != null && currentMemoryLimit != 0 && contentSizeInMB > currentMemoryLimit) {
            log.error("Memory quota reached for device {}. Content exchange cancelled. " +
                            "Increase quota or remove some content. Current state {}/{} MB.",
                    deviceId, contentSizeInMB, currentMemoryLimit);
            eventPublisher.publish(new ExchangeEvent.ExchangeCriticalError(deviceId, "The device's quota for the amount of memory consumed has been reached"));
            return;
        }

        UnloadProcess rsyncUnloadProcess = getRsyncUnloadProcess(syncCatalog, config);
        Either<UnloadProcess.UnloadProcessError, Boolean> unloadResult = rsyncUnloadProcess.unload();

        // The && short-circuits, so the transaction file is read only after a Right result. A
        // Right with a dirty transaction falls through to the final else.
        if (unloadResult.isRight() && TransactionFile.in(syncCatalog.pathToContent()).isTransactionPure()) {
            IniContentFile iniFile = IniContentFile.fromFile(syncCatalog.pathToContent().resolve("playlist.ini").toFile());
            Map<String, String> unloadedContent = iniFile.getSectionVersions();

            // Логируем только то что точно выгрузили полностью
            if (!rsyncUnloadProcess.isSomethingToUpdate()) {
                // Every section and version pair from playlist.ini becomes one record for this
                // device, stamped with the current time.
                List<UnloadedLog> records = unloadedContent.entrySet().parallelStream()
                        .map(enrty -> new UnloadedLog(enrty.getKey(), deviceId, enrty.getValue(), TimeProvider.nowLocalDateTime()))
                        .toList();
                unloadLogRepository.saveAll(records);
            }

            eventPublisher.publish(new ExchangeEvent.ExchangeCompletedSuccessfully(deviceId));
        } else if (unloadResult.isLeft()) {
            switch (unloadResult.getLeft()) {
                // Only RsyncCriticalError becomes an event. Every other Left is left for a later
                // scheduled pass.
                case RsyncUnloadProcess.RsyncError.RsyncCriticalError criticalError -> {
                    eventPublisher.publish(new ExchangeEvent.ExchangeCriticalError(deviceId, criticalError.getMessage()));
                }
                default -> {
                    log.debug("Exchange error for device %s. Exchange will be repeated later".formatted(deviceId));
                }
            }
        } else {
            // This branch runs when the unload returned Right but the transaction is not pure.
            log.debug("Transaction for device %s is dirty. Exchange well be repeated later".formatted(deviceId));
        }
    }

    @NotNull
    private static UnloadProcess getRsyncUnloadProcess(SyncCatalog syncCatalog, DeviceConfig config) {
        ExchangeProperties exchangeProperties = syncCatalog.getExchangeProperties();
        UnloadProcess rsyncUnloadProcess;
        // Any type other than RSYNC is cast to AdSyncProperties, so a new exchange type needs its
        // own branch here. In both branches the host and speed limit come from the device config,
        // and the paths come from the catalog.
        if (exchangeProperties.getType() == ExchangeProperties.ExchangeType.RSYNC) {
            RsyncExchangeProperties rsyncExchangeProperties = (RsyncExchangeProperties) exchangeProperties;
            RsyncUnloadProcess.RsyncProperties rsyncProperties = new RsyncUnloadProcess.RsyncProperties(
                    config.getHost(),
                    rsyncExchangeProperties.userName(),
                    rsyncExchangeProperties.pathToKey(),
                    rsyncExchangeProperties.pathToContent(),
                    rsyncExchangeProperties.pathToTargetDir(),
                    config.getUnloadSpeedLimit()
            );
            rsyncUnloadProcess = new RsyncUnloadProcess(rsyncProperties);
        } else {
            AdSyncProperties adSyncProperties = (AdSyncProperties) exchangeProperties;
            rsyncUnloadProcess = new AdSyncUnloadProcess(
                    config.getDeviceId(),
                    adSyncProperties.contentCatalog(),
                    config.getUnloadSpeedLimit()
            );
        }
        return rsyncUnloadProcess;
    }


    /* Events */

    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = false)
    @RequiredArgsConstructor
    public static sealed class ExchangeEvent extends Event permits ExchangeEvent.ExchangeCompletedSuccessfully, ExchangeEvent.ExchangeCriticalError {
        private static final long serialVersionUID = 8773183022511955654L;
        private final String deviceId;

        public static final class ExchangeCompletedSuccessfully extends ExchangeEvent {
            private static final long serialVersionUID = 1442036348613084722L;

            public ExchangeCompletedSuccessfully(String deviceId) {
                super(deviceId);
            }
        }

        @Getter
        public static final class ExchangeCriticalError extends ExchangeEvent {
            private static final long serialVersionUID = -1207385483580470181L;

            private final String message;

            public ExchangeCriticalError(String deviceId, String message) {
                super(deviceId);
                this.message = message;
            }
        }

    }
}
