package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import su.obvaza.ads.device.integration.scheduler.playlist.ClearPlaylistContentSchedulerRunner;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;

/**
 * What a connected device gets in its sync catalog when its playlists, their files or the placeholder change.
 */
class ContentLayoutTest extends ApplicationTest {

    @Value("${shared.rootDir}")
    private String sharedRoot;
    @Autowired
    private ClearPlaylistContentSchedulerRunner clearPlaylistContentSchedulerRunner;
    @Autowired
    private PlaylistRepository playlistRepository;

    @Test
    void laysOutThePlaylistsOfAConnectedDeviceInItsCatalog() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String device = createDevice(admin, "Каталог " + mark, null);
        connect(device);
        String file = admin.upload("POST", "/ads-files?path=/", "files", Map.of(mark + ".png", TestMedia.png(5, 5))).json().path(mark + ".png").asText();
        String first = PlaylistsTest.create(admin, "Первый", "\"week\":[\"monday\"]");
        String second = PlaylistsTest.create(admin, "Второй", "\"week\":[]");
        admin.send("PUT", "/playlists/" + first, "{\"name\":\"Первый\",\"files\":[{\"id\":\"%s\",\"duration\":7}],\"week\":[\"monday\"]}".formatted(file));

        admin.send("PATCH", "/devices?ids=" + device, "{\"playlistIds\":[\"%s\"],\"updateMode\":\"REPLACE\"}".formatted(first));
        Path content = Path.of(sharedRoot, device, "content");
        await().atMost(Duration.ofSeconds(10)).until(() -> read(content.resolve("playlist.ini")).contains("[%s]".formatted(first)));
        String ini = read(content.resolve("playlist.ini"));
        assertThat(ini).contains("name = Первый", "days = Mon", "[%s.%s.png]".formatted(first, mark),
                "url = %s/%s.png".formatted(first, mark), "timeplay = 7", "[Placeholder]");
        assertThat(content.resolve(first).resolve(mark + ".png")).exists();
        assertThat(read(content.resolve("TF"))).contains("playlist.ini", first + "/" + mark + ".png");

        admin.send("PATCH", "/devices?ids=" + device, "{\"playlistIds\":[\"%s\"],\"updateMode\":\"CONCAT\"}".formatted(second));
        await().atMost(Duration.ofSeconds(10)).until(() -> read(content.resolve("playlist.ini")).contains("[%s]".formatted(second)));
        assertThat(read(content.resolve("playlist.ini"))).contains("[%s]".formatted(first));

        admin.send("PATCH", "/devices?ids=" + device, "{\"playlistIds\":[\"%s\"],\"updateMode\":\"REMOVE\"}".formatted(first));
        await().atMost(Duration.ofSeconds(10)).until(() -> !read(content.resolve("playlist.ini")).contains("[%s]".formatted(first)));
        assertThat(content.resolve(first)).doesNotExist();

        admin.send("PUT", "/playlists/" + second, "{\"name\":\"Второй изменён\",\"files\":[],\"week\":[]}");
        await().atMost(Duration.ofSeconds(10)).until(() -> read(content.resolve("playlist.ini")).contains("name = Второй изменён"));

        admin.upload("PUT", "/playlists/placeholder", "files", Map.of("logo-" + mark + ".png", TestMedia.png(6, 6)));
        await().atMost(Duration.ofSeconds(10)).until(() -> read(content.resolve("playlist.ini")).contains("url = logo-%s.png".formatted(mark)));
        assertThat(content.resolve("logo-" + mark + ".png")).exists();
    }

    @Test
    void takesExpiredPlaylistsOffTheirDevicesAndDeletesThem() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String device = createDevice(admin, "Истёкший " + mark, null);
        connect(device);
        String expired = PlaylistsTest.create(admin, "Истёк " + mark, "\"autoDelete\":true,\"dateTo\":\"%s\",\"week\":[]".formatted(LocalDate.now().minusDays(1)));
        String lasting = PlaylistsTest.create(admin, "Идёт " + mark, "\"autoDelete\":true,\"dateTo\":\"%s\",\"week\":[]".formatted(LocalDate.now().plusDays(1)));
        admin.send("PATCH", "/devices?ids=" + device, "{\"playlistIds\":[\"%s\",\"%s\"],\"updateMode\":\"REPLACE\"}".formatted(expired, lasting));
        Path ini = Path.of(sharedRoot, device, "content", "playlist.ini");
        await().atMost(Duration.ofSeconds(10)).until(() -> read(ini).contains("[%s]".formatted(expired)));

        clearPlaylistContentSchedulerRunner.run();

        assertThat(playlistRepository.existsById(Long.valueOf(expired))).isFalse();
        assertThat(playlistRepository.existsById(Long.valueOf(lasting))).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> !read(ini).contains("[%s]".formatted(expired)));
        assertThat(read(ini)).contains("[%s]".formatted(lasting));
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException ex) {
            return "";
        }
    }
}
