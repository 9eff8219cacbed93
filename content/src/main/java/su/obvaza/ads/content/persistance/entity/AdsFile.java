/*
 * JPA entity for a row of ads_files: a file or directory with its path, type, media size and
 * duration, its tags, and the source it came from with an external id and download URL.
 */
package su.obvaza.ads.content.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.common.types.ContentSource;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ads_files")
public class AdsFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String path;
    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private AdsFileType type;
    private Integer width;
    private Integer height;
    private Double duration;
    /**
     * Builder.Default keeps the empty list when the builder sets no tags; otherwise the builder
     * would leave tags null. Tags load eagerly together with the file through ads_files_tags_link.
     */
    @Builder.Default
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "ads_files_tags_link",
            joinColumns = @JoinColumn(name = "fileId"),
            inverseJoinColumns = @JoinColumn(name = "tagId")
    )
    private List<FileTag> tags = new ArrayList<>();
    @Enumerated(EnumType.STRING)
    private ContentSource source;
    private String externalId;
    private String downloadUrl;

    public enum AdsFileType {
        IMAGE, VIDEO, DIRECTORY, UNKNOWN
    }
}
