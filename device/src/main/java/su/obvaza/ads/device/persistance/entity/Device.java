/*
 * JPA entity for a row of the devices table, with Lombok supplying the accessors, builder and
 * constructors. Tags and playlists are loaded eagerly through join tables. Hand-written getters
 * replace Lombok's for three enum fields, so callers get a default instead of null. The status and
 * last-unload columns are written only on insert.
 */
package su.obvaza.ads.device.persistance.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "devices")
public class Device {

    @Id
    private String id;
    private String name;
    /**
     * Stored as the enum constant's name in a TEXT column, so renaming a constant stops existing
     * rows from reading back.
     */
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "TEXT")
    private DeviceType type;
    private String shopId;
    private String host;
    private String regionId;
    private String localityId;
    /**
     * With updatable = false, JPA updates of this entity never write this column or the other
     * updatable = false columns below. A value changed later on a managed Device is not saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "TEXT", updatable = false)
    private DeviceStatus status;
    @Column(updatable = false)
    private String payloadStatus;
    @Column(updatable = false)
    private LocalDateTime statusTime;
    private Integer unloadSpeedLimit;
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "TEXT", updatable = false)
    private LastUnloadStatus lastUnloadState;
    @Column(updatable = false)
    private String lastUnloadStatePayload;
    @Column(updatable = false)
    private LocalDateTime lastUnloadStateTime;
    private Integer memoryQuota;
    /**
     * Linked through devices_tags_link. Persist, merge and refresh cascade to the tags but removal
     * does not, so deleting a device leaves its Tag rows in place.
     */
    @ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE }, fetch = FetchType.EAGER)
    @JoinTable(
            name = "devices_tags_link",
            joinColumns = @JoinColumn(name = "deviceId"),
            inverseJoinColumns = @JoinColumn(name = "tagId")
    )
    private List<Tag> tags;
    /**
     * Linked through playlist_ref, with MERGE left out of the cascade, so merging a detached
     * device does not carry over edits made to its playlists.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REFRESH }, fetch = FetchType.EAGER)
    @JoinTable(
            name = "playlist_ref",
            joinColumns = @JoinColumn(name = "deviceId"),
            inverseJoinColumns = @JoinColumn(name = "playlistId")
    )
    private List<Playlist> playlists;

    public DeviceType getType() {
        return type == null ? DeviceType.UNKNOWN : type;
    }

    public DeviceStatus getStatus() {
        return status == null ? DeviceStatus.UNKNOWN : status;
    }

    /**
     * A device with no recorded unload state reads as SUCCESS, not ERROR.
     */
    public LastUnloadStatus getLastUnloadState() {
        return lastUnloadState == null ? LastUnloadStatus.SUCCESS : lastUnloadState;
    }

    public enum DeviceType {
        SST,
        POS,
        HYBRID,
        DESKTOP,
        ANDROID,
        UNKNOWN
    }

    public enum DeviceStatus {
        NEW,
        CONNECTING,
        CONNECTED,
        ERROR,
        UNKNOWN
    }

    public enum LastUnloadStatus {
        SUCCESS,
        ERROR
    }

    public enum PlaylistUpdateMode {
        REPLACE,
        CONCAT,
        REMOVE;
    }
}
