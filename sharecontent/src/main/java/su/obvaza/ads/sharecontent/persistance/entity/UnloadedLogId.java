/*
 * Composite key class for UnloadedLog, whose field names must match its two @Id fields.
 */
package su.obvaza.ads.sharecontent.persistance.entity;

import lombok.Data;

@Data
public class UnloadedLogId {

    private String playlistId;
    private String deviceId;

}
