/*
 * Sync step that an SpSyncLog row refers to, stored by name.
 */
package su.obvaza.ads.smartplacement.persistance.entity;

public enum SpSyncStage {
    RUN,
    SHOP_SEARCH,
    SHOP,
    CONTENT_REQUEST,
    CONTENT_ITEM,
    FILE_LOAD,
    PLAYLIST_SAVE,
    PLAYLIST_ASSIGN,
    CLEANUP,
    LOG_CLEANUP
}
