/*
 * JPA entity recording, for each playlist and device pair, a version string and the time it was
 * unloaded. The two @Id fields together form the key that UnloadedLogId declares.
 */
package su.obvaza.ads.sharecontent.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@IdClass(UnloadedLogId.class)
public class UnloadedLog {

    @Id
    private String playlistId;
    @Id
    private String deviceId;
    private String version;
    private LocalDateTime unloadedTime;

}
