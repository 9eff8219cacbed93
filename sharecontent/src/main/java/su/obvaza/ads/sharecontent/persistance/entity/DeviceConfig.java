package su.obvaza.ads.sharecontent.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@Table(name = "device_config")
public class DeviceConfig {

    /**
     * One row per device; the device id is the primary key.
     */
    @Id
    private String deviceId;
    private String host;
    private Integer unloadSpeedLimit;
    private Integer memoryQuota;
    private String deviceType;
}
