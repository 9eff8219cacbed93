/*
 * Builder-constructed device fields for a single edit; builder fields left unset are null, and the
 * type uses Device.DeviceType.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import lombok.Builder;

import su.obvaza.ads.device.persistance.entity.Device;

@Builder
public record EditDeviceData(String name, String ip, String localityId, String regionId, String shopId,
                             Integer uploadSpeedLimit, Integer memoryQuota, List<String> tagIds,
                             Device.DeviceType type) {
}
