/*
 * Spring Data repository for Playlist rows keyed by Long, with queries used to find playlists and
 * files that are no longer in use or have expired.
 */
package su.obvaza.ads.device.persistance.repository;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.device.persistance.entity.Playlist;

@Repository
public interface PlaylistRepository extends JpaRepository<Playlist, Long>, JpaSpecificationExecutor<Playlist> {

    /**
     * Returns ids of playlists of the given source that no device references.
     */
    @Query("SELECT p.id FROM Playlist p WHERE p.source = :source AND NOT EXISTS (SELECT 1 FROM Device d JOIN d.playlists dp WHERE dp.id = p.id)")
    List<Long> collectUnusedIdsBySource(@Param("source") ContentSource source);

    /**
     * Lists every distinct non-null file id referenced by any playlist's files.
     */
    @Query("SELECT DISTINCT pf.fileId FROM Playlist p JOIN p.files pf WHERE pf.fileId IS NOT NULL")
    List<Long> collectUsedFileIds();

    /**
     * Selects auto-delete playlists whose end date is set and strictly earlier than the given
     * date.
     */
    List<Playlist> findAllByAutoDeleteIsTrueAndEndDateIsNotNullAndEndDateBefore(LocalDate date);

}
