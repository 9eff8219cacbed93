/*
 * Spring Data repository for SmartPlacement sync log entries, offering the standard CRUD and
 * specification queries plus one bulk delete of old entries.
 */
package su.obvaza.ads.smartplacement.persistance.repository;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;

@Repository
public interface SpSyncLogRepository extends JpaRepository<SpSyncLog, Long>, JpaSpecificationExecutor<SpSyncLog> {

    /**
     * A bulk JPQL delete bypasses the persistence context, so clearAutomatically clears it
     * afterwards to avoid stale entities. It returns the number of rows removed, and an entry
     * created exactly at the cutoff is kept because the comparison is strict.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("DELETE FROM SpSyncLog l WHERE l.createdAt < :createdBefore")
    int deleteCreatedBefore(@Param("createdBefore") LocalDateTime createdBefore);

}
