/*
 * Carries a tag title for an edit.
 */
package su.obvaza.ads.device.service;

public record EditTagData(String title) {
}
