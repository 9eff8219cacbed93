/*
 * Spring Data JPA repository for DeviceConfig entities keyed by a String id. It offers the
 * standard CRUD and Specification queries and adds no custom methods.
 */
package su.obvaza.ads.sharecontent.persistance.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;

@Repository
public interface DeviceConfigRepository extends JpaRepository<DeviceConfig, String>,
        JpaSpecificationExecutor<DeviceConfig> {
}
