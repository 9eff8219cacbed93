/*
 * Pairs a playlist and a device with the playlist's unload state on that device.
 */
package su.obvaza.ads.device.service;

public record UnloadState(
        Long playlistId,
        String deviceId,
        PlaylistState state
) {
    public enum PlaylistState {
        NOT_UNLOADED,
        ACTUAL,
        OLD_VERSION
    }
}
