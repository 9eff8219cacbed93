/*
 * Holds a placeholder file path and a version; fromPath maps null to null and otherwise assigns a
 * fresh random UUID, so each call yields a new version.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.nio.file.Path;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@ToString
@Data
@AllArgsConstructor
public class Placeholder {

  private Path absolutePathToFile;
  private String version;

  public static Placeholder fromPath(Path absolutePathToFile) {
    if (absolutePathToFile == null) {
      return null;
    }
    return new Placeholder(absolutePathToFile, UUID.randomUUID().toString());
  }

}
