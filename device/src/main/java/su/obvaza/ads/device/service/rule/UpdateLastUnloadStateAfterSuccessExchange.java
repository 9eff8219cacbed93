/*
 * Records a successful last unload for a device when the rsync exchanger reports a completed
 * exchange. The stored message and the state time both come from the event's creation time, so the
 * status reflects when the exchange finished rather than when the event was handled.
 */
package su.obvaza.ads.device.service.rule;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.sharecontent.service.rsync.RsyncExchanger;

@Component
@RequiredArgsConstructor
public class UpdateLastUnloadStateAfterSuccessExchange implements EventListener<RsyncExchanger.ExchangeEvent.ExchangeCompletedSuccessfully> {

    private final DeviceRepository deviceRepository;

    @Override
    public Class<RsyncExchanger.ExchangeEvent.ExchangeCompletedSuccessfully> getEventType() {
        return RsyncExchanger.ExchangeEvent.ExchangeCompletedSuccessfully.class;
    }

    @Override
    public void handle(RsyncExchanger.ExchangeEvent.ExchangeCompletedSuccessfully event) {
        // The state is SUCCESS, and the message is the fixed text followed by the creation time.
        deviceRepository.updateLastUnloadState(event.getDeviceId(), Device.LastUnloadStatus.SUCCESS, "Exchange successfully completed " + event.getCreateAt(), event.getCreateAt());
    }
}
