/*
 * Contract for pushing playlists and an optional placeholder to a device, removing playlists by
 * id, or replacing a device's whole playlist set.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.util.List;

public interface ContentLoader {

  void unloadPlaylists(String deviceId, List<Playlist> playlists, Placeholder placeholder);

  void removePlaylists(String deviceId, List<String> ids);

  void replacePlaylists(String deviceId, List<Playlist> playlists, Placeholder placeholder);

}
