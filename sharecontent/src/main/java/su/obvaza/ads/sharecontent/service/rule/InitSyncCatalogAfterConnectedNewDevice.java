package su.obvaza.ads.sharecontent.service.rule;

import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalog;
import su.obvaza.ads.sharecontent.persistance.filesystem.SyncCatalogResolver;
import su.obvaza.ads.sharecontent.service.task.executor.processor.connection.ConnectionTaskProcessor.NewDeviceConnected;

/**
 * Lays out the sync catalog of a device that has just connected.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class InitSyncCatalogAfterConnectedNewDevice implements EventListener<NewDeviceConnected> {

    private final SyncCatalogResolver syncCatalogResolver;
    private final EventPublisher eventPublisher;

    @Override
    public Class<NewDeviceConnected> getEventType() {
        return NewDeviceConnected.class;
    }

    @Override
    public void handle(NewDeviceConnected event) {
        final SyncCatalog syncCatalog = syncCatalogResolver.createOrOpenForDevice(event.getDeviceId());
        final boolean initialized = syncCatalog.init(SyncCatalog.InitData.builder()
                .catalogName(event.getCatalog())
                .keyContent(toPem(event.getClientPrivateKey()))
                .type(event.getProtocol())
                .build());
        if (initialized) {
            eventPublisher.publish(new SyncCatalogCreated(event.getDeviceId()));
        } else {
            log.error("Can not init the sync catalog of device {}", event.getDeviceId());
            eventPublisher.publish(new SyncCatalogError(event.getDeviceId(), "Не удалось создать каталог синхронизации"));
        }
    }

    /**
     * The bare base64 of a PKCS#8 key as the PEM file that {@code ssh -i} reads.
     */
    private static String toPem(String base64Key) {
        final StringBuilder pem = new StringBuilder("-----BEGIN PRIVATE KEY-----\n");
        for (int i = 0; i < base64Key.length(); i += 64) {
            pem.append(base64Key, i, Math.min(base64Key.length(), i + 64)).append('\n');
        }
        return pem.append("-----END PRIVATE KEY-----\n").toString();
    }

    @ToString
    @RequiredArgsConstructor
    public static class SyncCatalogCreated extends Event {
        private static final long serialVersionUID = 3260874406187227403L;

        public final String deviceId;
    }

    @ToString
    @RequiredArgsConstructor
    public static class SyncCatalogError extends Event {
        private static final long serialVersionUID = -2937017741309146563L;

        public final String deviceId;
        public final String message;
    }
}
