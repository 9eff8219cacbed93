/*
 * Groups the two image and two video fields of a content item.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

public record SpFieldsDto(SpFieldDto imageS, SpFieldDto imageM, SpFieldDto videoS, SpFieldDto videoM) {
}
