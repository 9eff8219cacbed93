/*
 * Marks a device as CONNECTED when its sync catalog has been created, storing a message and a
 * timestamp that both come from the event. ReplacePlaceHolderAfterCreateSyncDirectory handles the
 * same SyncCatalogCreated event, so a new catalog both updates the status and receives the current
 * placeholder.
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
public class SetStatusAfterCreateSyncDirectory implements EventListener<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated> {

    private final DeviceRepository deviceRepository;

    @Override
    public Class<InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated> getEventType() {
        return InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated.class;
    }

    @Override
    public void handle(InitSyncCatalogAfterConnectedNewDevice.SyncCatalogCreated event) {
        // The status message embeds the event's creation time, for example "Successfully connected
        // at " followed by that value, and the same time is stored as the status time.
        deviceRepository.updateStatus(event.deviceId, Device.DeviceStatus.CONNECTED, "Successfully connected at " + event.getCreateAt(), event.getCreateAt());
    }
}
