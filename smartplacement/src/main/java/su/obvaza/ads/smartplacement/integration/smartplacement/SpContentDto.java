/*
 * Holds one content item of an impression: its id, format id and fields.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

public record SpContentDto(String id, String formatId, SpFieldsDto fields) {
}
