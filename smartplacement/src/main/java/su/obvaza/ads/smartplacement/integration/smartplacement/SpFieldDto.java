/*
 * Holds a single field as a type and its value.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

public record SpFieldDto(String type, String value) {
}
