/*
 * Spring Data JPA repository for UnloadedLog rows, which use the composite UnloadedLogId key. It
 * adds one JPQL query that counts the logged unloads.
 */
package su.obvaza.ads.sharecontent.persistance.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.sharecontent.persistance.entity.UnloadedLog;
import su.obvaza.ads.sharecontent.persistance.entity.UnloadedLogId;

@Repository
public interface UnloadLogRepository extends JpaRepository<UnloadedLog, UnloadedLogId>,
        JpaSpecificationExecutor<UnloadedLog> {
    /**
     * Returns one row of [playlistId, totalSize, count]. The two parameters are echoed back so
     * callers can key the result. The count covers logs for this playlist and version from the
     * listed devices, and COALESCE turns a missing count into 0L.
     */
    @Query("SELECT :playlistId, :totalSize, COALESCE(\n" +
            "(SELECT COUNT(l)\n" +
            "FROM UnloadedLog l WHERE l.playlistId = :playlistId AND l.version = :version AND l.deviceId in :deviceIds)\n" +
            ", 0L) AS amount\n")
    List<Object[]> getUploadStats(
            String playlistId,
            String version,
            List<String> deviceIds,
            Integer totalSize
    );
}
