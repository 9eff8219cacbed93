/*
 * Maps a persisted device playlist onto the shared-content Playlist model that is pushed to
 * devices. Scalar fields are copied directly, and the schedule fields are grouped into a
 * TimeRestrict. Each file entry is resolved through AdsFileService into a Track that points at the
 * stored file on disk.
 */
package su.obvaza.ads.device.service.rule;

import java.time.DayOfWeek;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.service.AdsFileService;
import su.obvaza.ads.sharecontent.service.content.Playlist;
import su.obvaza.ads.sharecontent.service.content.TimeRestrict;
import su.obvaza.ads.sharecontent.service.content.Track;

@Component
@RequiredArgsConstructor
public class PlaylistConverter {

    private final AdsFileService adsFileService;

    public Playlist convert(su.obvaza.ads.device.persistance.entity.Playlist playlist) {
        Playlist sharePlaylist = new Playlist();
        // The id is turned into a string, and the entity's stamp becomes the playlist version.
        sharePlaylist.setId(playlist.getId().toString());
        sharePlaylist.setVersion(playlist.getStamp());
        sharePlaylist.setName(playlist.getName());
        TimeRestrict timeRestrict = new TimeRestrict();
        timeRestrict.setStartTime(playlist.getStartTime());
        timeRestrict.setEndTime(playlist.getEndTime());
        // getDays() must not be null; an empty set gives an empty day array.
        timeRestrict.setDays(playlist.getDays().toArray(new DayOfWeek[0]));
        timeRestrict.setStartDate(playlist.getStartDate());
        timeRestrict.setEndDate(playlist.getEndDate());
        sharePlaylist.setTimeRestrict(timeRestrict);
        // Entries whose file id no longer resolves are dropped and the rest keep their order; with
        // three entries and the second missing, the result is the first and third as two tracks.
        Track[] tracks = playlist.getFiles().stream()
                .map(file -> {
                    Optional<AdsFile> fileRefOpt = adsFileService.getById(file.getFileId());
                    if (fileRefOpt.isPresent()) {
                        Track track = new Track();
                        track.setName(fileRefOpt.get().getName());
                        // The on-disk path is the service root resolved with the file's id as the
                        // file name, so the stored file name is not used here.
                        track.setAbsolutPathToFile(adsFileService.getRootPath()
                                .resolve(String.valueOf(fileRefOpt.get().getId())));
                        // The entry's duration is widened to long for the track play time.
                        track.setTimePlay((long) file.getDuration());
                        return track;
                    } else {
                        return null;
                    }
                }).filter(Objects::nonNull).toArray(Track[]::new);
        sharePlaylist.setTracks(tracks);
        return sharePlaylist;
    }
}
