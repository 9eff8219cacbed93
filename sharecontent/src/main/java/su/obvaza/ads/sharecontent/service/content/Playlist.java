package su.obvaza.ads.sharecontent.service.content;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Playlist {

  /**
   * Also the INI section name. Track subsections are named id.trackName.
   */
  private String id;

  /**
   * The version of the playlist: the stamp that the unload logs compare
   */
  private String version;

  private String name;

  private TimeRestrict timeRestrict;

  private Track[] tracks;
}
