/*
 * Holds a group edit of device properties, including playlist ids and a PlaylistUpdateMode, each
 * wrapped in NullableOptional, while concatenateTags is a plain flag. Any property never set on
 * the builder is null rather than a NullableOptional, and concatenateTags defaults to false.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import lombok.Builder;

import su.obvaza.ads.common.types.NullableOptional;
import su.obvaza.ads.device.persistance.entity.Device;

@Builder
public record GroupEditPropertiesDevice(NullableOptional<List<String>> tagIds,
                                        NullableOptional<Integer> uploadSpeedLimit,
                                        NullableOptional<Integer> memoryQuota, NullableOptional<String> localityId,
                                        NullableOptional<String> regionId, NullableOptional<String> shopId,
                                        NullableOptional<Device.DeviceType> deviceType,
                                        NullableOptional<List<String>> playListIds,
                                        NullableOptional<Device.PlaylistUpdateMode> playlistUpdateMode,
                                        boolean concatenateTags) {
}
