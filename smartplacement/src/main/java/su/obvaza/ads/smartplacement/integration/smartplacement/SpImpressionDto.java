/*
 * Holds an impression's id and its list of content items.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.util.List;

public record SpImpressionDto(String id, List<SpContentDto> content) {
}
