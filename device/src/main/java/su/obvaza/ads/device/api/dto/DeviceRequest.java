/*
 * Request body describing a device with plain strings and numbers, where type is still an unparsed
 * string.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

public record DeviceRequest(List<String> playlistIds, List<String> tagIds, Integer uploadSpeedLimit,
                            String ip, String localityId, String regionId, String shopId, String type,
                            String name, Integer memoryQuota) {
}
