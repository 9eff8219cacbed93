/*
 * One page of device responses together with a total element count.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

public record DevicePageResponse(List<DeviceResponse> devices, long totalElements) {
}
