/*
 * JPA entity for the "tags" table: a tag with a title and a colour, linked many-to-many to devices
 * through a join table.
 */
package su.obvaza.ads.device.persistance.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "tags")
public class Tag {

    /**
     * The key is assigned by the caller; it is not generated by the database.
     */
    @Id
    private String tagId;
    private String title;
    private String color;

    /**
     * The "devices_tags_link" table holds tagId and deviceId pairs; devices load lazily, and
     * toString skips them so printing a tag never initialises that collection.
     */
    @ManyToMany(cascade = {CascadeType.REFRESH}, fetch = FetchType.LAZY)
    @JoinTable(
            name = "devices_tags_link",
            joinColumns = @JoinColumn(name = "tagId"),
            inverseJoinColumns = @JoinColumn(name = "deviceId")
    )
    @ToString.Exclude
    private List<Device> devices;

}
