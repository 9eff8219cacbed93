/*
 * Marks a device as ERROR when creating its sync catalog fails, prefixing the event's message with
 * a fixed explanation. It is the failure counterpart of SetStatusAfterCreateSyncDirectory, and it
 * writes the status through the same updateStatus call with the event's creation time.
 */
package su.obvaza.ads.device.service.rule;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.sharecontent.service.rule.InitSyncCatalogAfterConnectedNewDevice;

@Component
@RequiredArgsConstructor
public class SetStatusAfterSyncCatalogCreatedError implements EventListener<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogError> {

    private final DeviceRepository deviceRepository;

    @Override
    public Class<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogError> getEventType() {
        return InitSyncCatalogAfterConnectedNewDevice.SyncCatalogError.class;
    }

    @Override
    public void handle(InitSyncCatalogAfterConnectedNewDevice.SyncCatalogError event) {
        // The reason is appended as is, so a null message becomes the text "null" in the stored
        // status.
        deviceRepository.updateStatus(event.deviceId, Device.DeviceStatus.ERROR, "Can not create sync catalog. Reason: " + event.message, event.getCreateAt());
    }
}
