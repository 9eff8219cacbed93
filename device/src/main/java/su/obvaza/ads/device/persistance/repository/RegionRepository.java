/*
 * Spring Data repository for Region entities keyed by String, offering standard CRUD plus
 * specification-based filtering.
 */
package su.obvaza.ads.device.persistance.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.device.persistance.entity.Region;

@Repository
public interface RegionRepository extends JpaRepository<Region, String>, JpaSpecificationExecutor<Region> {}
