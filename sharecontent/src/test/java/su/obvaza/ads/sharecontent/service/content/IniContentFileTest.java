/*
 * Tests two file helpers in a JUnit temporary directory. IniContentFile writes playlists, their
 * tracks and a placeholder as INI sections, and TransactionFile records a directory's files in a
 * file named TF. The first test reads the written text back, then rewrites one playlist and
 * deletes the other. The helper gives each playlist one track, a.png, under a folder named by its
 * id.
 */
package su.obvaza.ads.sharecontent.service.content;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniContentFileTest {

    @TempDir
    Path dir;

    @Test
    void writesAPlaylistSectionWithItsTracksAndReplacesItOnTheNextWrite() throws Exception {
        IniContentFile ini = IniContentFile.fromFile(dir.resolve("playlist.ini").toFile());
        // Days go in as Friday then Monday, yet the text below must read "Mon,Fri", so the days
        // are listed in week order. Playlist 8 has null days and must read "unlimited", like the
        // end date and time that are never set.
        ini.formSections(List.of(playlist("7", "v1", new DayOfWeek[]{DayOfWeek.FRIDAY, DayOfWeek.MONDAY}), playlist("8", "v1", null)));
        ini.formPlaceholder(Placeholder.fromPath(dir.resolve("logo.png")));

        String text = Files.readString(dir.resolve("playlist.ini"));
        assertThat(text).contains("[7]\nname = Утро\nstartDate = 01.03.2026\nendDate = unlimited\nstartTime = 08:30\nendTime = unlimited\ndays = Mon,Fri\nversion = v1\n");
        // The track holds an absolute path, but its url must be relative to the directory:
        // 7/a.png.
        assertThat(text).contains("[7.a.png]\nurl = 7/a.png\ntimeplay = 10\n");
        assertThat(text).contains("[8]", "days = unlimited", "[Placeholder]\nurl = logo.png\n");

        // A second write must replace section 7 in place, and the placeholder from the first write
        // must survive it and the deletion.
        ini.formSections(List.of(playlist("7", "v2", new DayOfWeek[]{DayOfWeek.SUNDAY})));
        ini.deleteSections(List.of("8"));

        assertThat(ini.getSectionVersions()).isEqualTo(Map.of("7", "v2"));
        // Checking for "[8" also rules out the section of playlist 8's track.
        assertThat(Files.readString(dir.resolve("playlist.ini"))).contains("days = Sun", "[Placeholder]").doesNotContain("[8");
    }

    @Test
    void aTransactionStaysPureUntilAFileOfItChanges() throws Exception {
        Files.createDirectories(dir.resolve("1"));
        Files.writeString(dir.resolve("1/a.png"), "image");
        Files.writeString(dir.resolve("playlist.ini"), "[1]");
        // Files exist but no TF has been created yet, so the check is false.
        assertThat(TransactionFile.in(dir).isTransactionPure()).isFalse();

        TransactionFile.in(dir).create();
        // Each recorded path is relative to the directory and sits on its own line after two
        // spaces.
        assertThat(Files.readString(dir.resolve("TF"))).contains("  1/a.png\n", "  playlist.ini\n");
        assertThat(TransactionFile.in(dir).isTransactionPure()).isTrue();

        // Changing the content of a recorded file makes the check fail again.
        Files.writeString(dir.resolve("1/a.png"), "another image");
        assertThat(TransactionFile.in(dir).isTransactionPure()).isFalse();
    }

    private Playlist playlist(String id, String version, DayOfWeek[] days) {
        TimeRestrict restrict = new TimeRestrict();
        restrict.setStartDate(LocalDate.of(2026, 3, 1));
        restrict.setStartTime(LocalTime.of(8, 30));
        restrict.setDays(days);
        Track track = new Track();
        track.setName("a.png");
        track.setAbsolutPathToFile(dir.resolve(id).resolve("a.png").toAbsolutePath());
        track.setTimePlay(10L);
        Playlist playlist = new Playlist();
        playlist.setId(id);
        playlist.setVersion(version);
        playlist.setName("Утро");
        playlist.setTimeRestrict(restrict);
        playlist.setTracks(new Track[]{track});
        return playlist;
    }
}
