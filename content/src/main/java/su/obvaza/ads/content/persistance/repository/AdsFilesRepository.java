/*
 * Spring Data repository for AdsFile rows, with derived lookups by path and name or by download
 * URL, plus two JPQL projections that load only names or only ids.
 */
package su.obvaza.ads.content.persistance.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.content.persistance.entity.AdsFile;

@Repository
public interface AdsFilesRepository extends JpaRepository<AdsFile, Long>, JpaSpecificationExecutor<AdsFile> {

    boolean existsByPathAndName(String path, String name);

    Optional<AdsFile> findByDownloadUrl(String downloadUrl);

    /**
     * Appends % to the bound prefix, so prefix "Docs" returns names such as "Docs", "Docs (2)" and
     * "Docs old" within the given path.
     */
    @Query("SELECT f.name FROM AdsFile f WHERE f.path = :path AND f.name LIKE :prefix%")
    List<String> findNameByPathAndNameStartingWith(String path, String prefix);

    @Query("SELECT f.id FROM AdsFile f WHERE f.source = :source AND f.type <> :excludedType")
    List<Long> collectIdsBySourceExcludingType(@Param("source") ContentSource source, @Param("excludedType") AdsFile.AdsFileType excludedType);
}
