/*
 * Body of POST /ads-files/directories; the endpoint rejects a null or empty path or name.
 */
package su.obvaza.ads.content.api.dto;

public record CreateDirectoryRequest(String path, String name) {
}
