/*
 * Records a failed last unload for a device when the rsync exchanger reports a critical exchange
 * error. The event's message is cut down before it is stored, and the event's creation time is
 * saved as the time of the unload state.
 */
package su.obvaza.ads.device.service.rule;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.sharecontent.service.rsync.RsyncExchanger;

@Component
@RequiredArgsConstructor
public class UpdateLastUnloadStateAfterCriticalExchangeError implements EventListener<RsyncExchanger.ExchangeEvent.ExchangeCriticalError> {

    private final DeviceRepository deviceRepository;

    @Override
    public Class<RsyncExchanger.ExchangeEvent.ExchangeCriticalError> getEventType() {
        return RsyncExchanger.ExchangeEvent.ExchangeCriticalError.class;
    }

    @Override
    public void handle(RsyncExchanger.ExchangeEvent.ExchangeCriticalError event) {
        // StringUtils.truncate keeps at most 1024 characters, so a 1500-character message keeps
        // its first 1024; a null message stays null.
        deviceRepository.updateLastUnloadState(event.getDeviceId(), Device.LastUnloadStatus.ERROR, StringUtils.truncate(event.getMessage(), 1024), event.getCreateAt());
    }

}
