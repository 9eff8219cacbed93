/*
 * Repository for FileTag rows, with specification queries and a native rename.
 */
package su.obvaza.ads.content.persistance.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

import su.obvaza.ads.content.persistance.entity.FileTag;

public interface FileTagRepository extends JpaRepository<FileTag, Long>, JpaSpecificationExecutor<FileTag> {

    /**
     * Native SQL where ?1 binds the id and ?2 the new name; as a modifying query it must run
     * inside a transaction.
     */
    @Modifying
    @Query(value = "update file_tags set name=?2 where id=?1", nativeQuery = true)
    void updateNameById(Long id, String name);

}
