/*
 * Request body for editing one device. Unlike DeviceRequest, its type is already a
 * Device.DeviceType rather than a raw string.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Device;

public record DeviceEditRequest(String name, List<String> playlistIds, List<String> tagIds, Integer uploadSpeedLimit, String ip, String localityId,
                                String regionId, String shopId, Device.DeviceType type, Integer memoryQuota) {
}
