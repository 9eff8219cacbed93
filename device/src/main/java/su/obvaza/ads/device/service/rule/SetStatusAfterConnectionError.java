/*
 * Marks a device as ERROR when a connection task reports a device connection error. It records the
 * event's message and creation time through DeviceRepository.updateStatus, so the stored status
 * time matches when the error was raised rather than when the event was handled.
 */
package su.obvaza.ads.device.service.rule;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.sharecontent.service.task.executor.processor.connection.ConnectionTaskProcessor;

@Component
@RequiredArgsConstructor
public class SetStatusAfterConnectionError implements EventListener<ConnectionTaskProcessor.DeviceConnectionError> {

    private final DeviceRepository deviceRepository;

    @Override
    public Class<ConnectionTaskProcessor.DeviceConnectionError> getEventType() {
        return ConnectionTaskProcessor.DeviceConnectionError.class;
    }

    @Override
    public void handle(ConnectionTaskProcessor.DeviceConnectionError event) {
        // The message is stored as given, without truncation.
        deviceRepository.updateStatus(event.getDeviceId(), Device.DeviceStatus.ERROR, event.getMessage(), event.getCreateAt());
    }
}
