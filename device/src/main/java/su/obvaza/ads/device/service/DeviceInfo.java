/*
 * Immutable device description that carries its own SST, POS or HYBRID type enum, separate from
 * Device.DeviceType.
 */
package su.obvaza.ads.device.service;

import java.util.List;

public record DeviceInfo(String name, String host, DeviceType type, String regionId,
                         String localityId, String shopId,
                         List<String> tagIds, Integer unloadSpeedLimit, Integer memoryQuota) {

    public enum DeviceType {
        SST, POS, HYBRID
    }
}
