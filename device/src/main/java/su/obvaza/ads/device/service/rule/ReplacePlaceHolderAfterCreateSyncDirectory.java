/*
 * Once a device's sync catalog has been created, sends the placeholder that is current at handling
 * time to that device. The placeholder service supplies the current value, and
 * Placeholder.fromPath turns it into the shared-content form that replacePlaceholder expects.
 * SetStatusAfterCreateSyncDirectory also listens for the same SyncCatalogCreated event.
 */
package su.obvaza.ads.device.service.rule;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.service.PlaceholderService;
import su.obvaza.ads.sharecontent.service.ShareContentService;
import su.obvaza.ads.sharecontent.service.content.Placeholder;
import su.obvaza.ads.sharecontent.service.rule.InitSyncCatalogAfterConnectedNewDevice;

@Component
@RequiredArgsConstructor
public class ReplacePlaceHolderAfterCreateSyncDirectory implements EventListener<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated> {

    private final ShareContentService shareContentService;
    private final PlaceholderService placeholderService;

    @Override
    public Class<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated> getEventType() {
        return InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated.class;
    }

    @Override
    public void handle(InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated event) {
        // The placeholder is read at event time, so a device created after a placeholder change
        // gets the newest one.
        shareContentService.replacePlaceholder(event.deviceId, Placeholder.fromPath(placeholderService.getCurrentPlaceholder()));
    }
}
