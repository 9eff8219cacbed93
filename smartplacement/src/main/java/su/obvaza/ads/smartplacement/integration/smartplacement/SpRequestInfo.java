package su.obvaza.ads.smartplacement.integration.smartplacement;

/**
 * Describes a SmartPlacement API request in a safe-to-log way: the request
 * endpoint is already masked of all the secrets contained within it.
 */
public record SpRequestInfo(String httpMethod, String endpoint) {
}
