/*
 * Request body carrying a single boxed connect flag, which may be null.
 */
package su.obvaza.ads.device.api.dto;

public record ConnectRequest(Boolean connect) {
}
