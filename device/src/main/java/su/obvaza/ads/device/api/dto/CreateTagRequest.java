/*
 * Request body holding only the name for a new tag.
 */
package su.obvaza.ads.device.api.dto;

public record CreateTagRequest (String name) {
}
