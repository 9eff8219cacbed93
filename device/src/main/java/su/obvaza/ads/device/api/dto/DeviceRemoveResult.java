/*
 * Result of a device removal: a code plus a list of string payload values.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

public record DeviceRemoveResult(String code, List<String> payload) {
}
