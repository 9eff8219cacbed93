/*
 * Pushes a newly changed placeholder file to every device. It walks the device table in pages of
 * 100, ordered by id, and replaces the placeholder on each device of a page in parallel before it
 * fetches the next page.
 */
package su.obvaza.ads.device.service.rule;

import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.service.PlaceholderService;
import su.obvaza.ads.sharecontent.service.ShareContentService;
import su.obvaza.ads.sharecontent.service.content.Placeholder;

@Component
@RequiredArgsConstructor
public class UnloadPlaylistsAfterChangedPlaceholder implements EventListener<PlaceholderService.PlaceholderChanged> {

    private final ShareContentService shareContentService;
    private final DeviceRepository deviceRepository;

    @Override
    public Class<PlaceholderService.PlaceholderChanged> getEventType() {
        return PlaceholderService.PlaceholderChanged.class;
    }

    @Override
    public void handle(PlaceholderService.PlaceholderChanged event) {
        // The placeholder is built once from the event's absolute path and shared by all devices.
        Placeholder placeholder = Placeholder.fromPath(Path.of(event.getAbsoluteFilePath()));
        // Keyset pagination over devices ordered by id
        String cursor = "";
        List<Device> devices;
        do {
            // Always page 0: each query instead moves forward by asking for ids greater than the
            // last id already handled, so rows added or removed during the walk do not shift the
            // pages.
            devices = deviceRepository.findAll(idGreaterThan(cursor), PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"))).toList();
            // The whole page is handled before the cursor moves on; a failure in one device's
            // replace ends the walk.
            devices.parallelStream().forEach(
                    device -> shareContentService.replacePlaceholder(device.getId(), placeholder)
            );
            // With 250 devices, the pages hold 100, 100 and 50 devices, and a fourth query returns
            // nothing, which ends the loop.
            cursor = !devices.isEmpty() ? devices.getLast().getId() : "";
        } while (!devices.isEmpty());
    }

    /**
     * Ids are compared as strings, so the order is lexicographic, for example "10" comes before
     * "9".
     */
    private static Specification<Device> idGreaterThan(String lastValue) {
        return (root, query, cb) -> {
            if (lastValue == null) {
                return cb.conjunction();
            }
            return cb.greaterThan(root.get("id"), lastValue);
        };
    }

}
