/*
 * Body of PUT /ads-files/{id}: name, path and tag ids passed straight to the service.
 */
package su.obvaza.ads.content.api.dto;

import java.util.List;

public record AdsFileEditRequest(String name, String path, List<String> tagIds) {
}
