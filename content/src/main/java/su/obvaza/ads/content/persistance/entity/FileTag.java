/*
 * JPA entity for a row of file_tags, with a conversion from the FileTagInfo domain type.
 */
package su.obvaza.ads.content.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.content.service.domain.FileTagInfo;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "file_tags")
public class FileTag {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;

    public static FileTag fromDomain(FileTagInfo fileTag) {
        // A null domain id stays null, so the identity column assigns one on insert. Any other id
        // is converted to a Long.
        return new FileTag(fileTag.id() == null ? null : Long.valueOf(fileTag.id()), fileTag.name());
    }
}
