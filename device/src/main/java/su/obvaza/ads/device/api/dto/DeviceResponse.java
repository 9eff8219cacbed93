/*
 * Outbound view of a Device, built by fromDomain, which copies fields and renames a few: host
 * becomes ip, and the unload speed limit becomes uploadSpeedLimit. Playlists and tags are reduced
 * to id strings. The status and type enums become lowercase API strings through two exhaustive
 * switches.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;
import java.util.Optional;

import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.entity.Tag;

public record DeviceResponse(String id, String ip, String localityId, String name,
                             List<String> playlistIds, String regionId,
                             String shopId, String status, List<String> tagIds,
                             String type, Integer uploadSpeedLimit,
                             String lastUnloadState, String lastUnloadPayload, Integer memoryQuota) {

    /**
     * Null playlists give a null playlistIds. Tags and the last unload state are dereferenced
     * directly, so they must be non-null. The parallel streams still keep list order, because
     * toList preserves encounter order.
     */
    public static DeviceResponse fromDomain(Device device) {

        return new DeviceResponse(
                device.getId(),
                device.getHost(),
                device.getLocalityId(),
                device.getName(),
                Optional.ofNullable(device.getPlaylists())
                        .map(p -> p.parallelStream()
                                .map(Playlist::getId)
                                .map(String::valueOf)
                                .toList())
                        .orElse(null),
                device.getRegionId(),
                device.getShopId(),
                convertStatus(device.getStatus()),
                device.getTags().parallelStream().map(Tag::getTagId).toList(),
                convertType(device.getType()),
                device.getUnloadSpeedLimit(),
                device.getLastUnloadState().name(),
                device.getLastUnloadStatePayload(),
                device.getMemoryQuota()
        );
    }

    /**
     * NEW maps to "off" and UNKNOWN to null. The switch has no default, so adding a DeviceStatus
     * constant breaks compilation until a case is added. A null status throws
     * NullPointerException.
     */
    private static String convertStatus(Device.DeviceStatus deviceStatus) {
        return switch (deviceStatus) {
            case ERROR -> "error";
            case CONNECTED -> "on";
            case NEW -> "off";
            case CONNECTING -> "pending";
            case UNKNOWN -> null;
        };
    }

    /**
     * Same pattern as convertStatus: UNKNOWN becomes null, and every other type becomes its
     * lowercase name.
     */
    private static String convertType(Device.DeviceType deviceType) {
        return switch (deviceType) {
            case SST -> "sst";
            case HYBRID -> "hybrid";
            case POS -> "pos";
            case ANDROID -> "android";
            case DESKTOP -> "desktop";
            case UNKNOWN -> null;
        };
    }
}
