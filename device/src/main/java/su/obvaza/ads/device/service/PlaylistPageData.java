/*
 * One page of Playlist entities paired with an overall element count.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import su.obvaza.ads.device.persistance.entity.Playlist;

public record PlaylistPageData(List<Playlist> content, long totalElements) {
}
