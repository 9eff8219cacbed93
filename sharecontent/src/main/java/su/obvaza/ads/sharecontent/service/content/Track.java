/*
 * Mutable track: name is the link file name and subsection suffix, the path starts at the source
 * and is replaced by the link, and timePlay is optional.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.nio.file.Path;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@ToString
public class Track {

  private String name;

  /**
   * Absolute path for current
   */
  private Path absolutPathToFile;

  private Long timePlay;
}
