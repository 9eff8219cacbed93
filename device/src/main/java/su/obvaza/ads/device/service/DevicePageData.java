/*
 * One page of Device entities paired with an overall element count.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Device;

public record DevicePageData(List<Device> content, long totalElements) {
}
