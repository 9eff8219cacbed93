/*
 * One page of playlist views together with a total element count.
 */
package su.obvaza.ads.device.api.dto;

import java.util.List;

public record PlaylistPageResponse(List<PlaylistDto> playlists, long totalElements) {
}
