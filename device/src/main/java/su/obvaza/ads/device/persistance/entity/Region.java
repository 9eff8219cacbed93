package su.obvaza.ads.device.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The local copy of a Cash Server region, written by CsDeviceApi.usedRegions; its id comes from
 * CS.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "regions")
public class Region {

    @Id
    private String id;
    private String name;
    private String countryId;
}
