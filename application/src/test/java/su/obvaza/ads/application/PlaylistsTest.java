package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Playlists over HTTP; a random mark in each name keeps rows of other tests out of the filtered
 * lists.
 */
class PlaylistsTest extends ApplicationTest {

    @Value("${placeholder.path}")
    private String placeholderPath;

    @Test
    void createsEditsListsAndDeletesPlaylists() {
        Session marketer = signIn("marketer");
        String mark = UUID.randomUUID().toString();
        String day = create(marketer, "День " + mark, "\"dateFrom\":\"2026-01-01\",\"dateTo\":\"2026-06-30\",\"timeFrom\":\"08:00:00\",\"timeTo\":\"20:00:00\",\"width\":1920,\"height\":1080,\"week\":[\"monday\",\"friday\"]");
        String night = create(marketer, "Ночь " + mark, "\"width\":720,\"height\":1280,\"week\":[\"sunday\"]");

        String byName = param("filter[name]", "{\"filter\":[\"%s\"],\"operator\":\"CONTAINS\"}".formatted(mark));
        // Descending by name puts "Ночь" before "День"; with one row per page, offset 1 is the
        // second page, while totalElements still counts both.
        JsonNode page = marketer.get("/playlists?" + byName + "&" + param("sort[name]", "{\"direction\":\"DESC\",\"order\":1}")
                + "&" + param("pagination[size]", "1") + "&" + param("pagination[offset]", "1")).json();
        assertThat(page.path("totalElements").asInt()).isEqualTo(2);
        assertThat(names(page.path("playlists"))).containsExactly("День " + mark);
        // Only the day playlist has friday among its week days.
        assertThat(names(marketer.get("/playlists?" + byName + "&" + param("filter[week]", "{\"filter\":[\"friday\"],\"operator\":\"CONTAINS\"}")).json().path("playlists")))
                .containsExactly("День " + mark);

        // The PUT body carries the whole playlist; the list below checks its name, week and
        // timeFrom.
        assertThat(marketer.send("PUT", "/playlists/" + night, "{\"name\":\"Вечер %s\",\"files\":[],\"week\":[\"saturday\"],\"timeFrom\":\"18:00:00\"}".formatted(mark)).status())
                .isEqualTo(200);
        JsonNode evening = marketer.get("/playlists?" + param("filter[id]", "{\"filter\":%s,\"operator\":\">=\"}".formatted(night))
                + "&" + byName).json().path("playlists").get(0);
        assertThat(evening.path("name").asText()).isEqualTo("Вечер " + mark);
        assertThat(evening.path("timeFrom").asText()).isEqualTo("18:00:00");
        assertThat(evening.path("week").get(0).asText()).isEqualTo("saturday");

        // The ids to delete go in the query string.
        marketer.send("DELETE", "/playlists?ids=" + day, null);
        assertThat(names(marketer.get("/playlists?" + byName).json().path("playlists"))).containsExactly("Вечер " + mark);
    }

    @Test
    void refusesAutoDeleteWithoutAnEndDate() {
        Answer answer = signIn("admin").send("POST", "/playlists", "{\"name\":\"Авто\",\"autoDelete\":true,\"files\":[],\"week\":[]}");
        assertThat(answer.status()).isEqualTo(400);
        assertThat(answer.json().path("code").asText()).isEqualTo("endDateRequiredForAutoDelete");
    }

    @Test
    void countsTheDevicesOfAPlaylistWhenAskedForItsState() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        create(admin, "Состояние " + mark, "\"week\":[]");
        // withState=true adds the device counts, and a playlist on no device has zero of both. The
        // filter gives no operator here.
        JsonNode playlist = admin.get("/playlists?withState=true&" + param("filter[name]", "{\"filter\":[\"Состояние %s\"]}".formatted(mark)))
                .json().path("playlists").get(0);
        assertThat(playlist.path("totalDevices").asLong()).isZero();
        assertThat(playlist.path("unloadedDevices").asLong()).isZero();
    }

    @Test
    void anAdminReplacesThePlaceholder() {
        Session admin = signIn("admin");
        assertThat(admin.get("/playlists/placeholder").status()).isEqualTo(200);

        byte[] image = TestMedia.png(3, 2);
        // Only an admin may replace it; the marketer's upload is refused with 403.
        assertThat(signIn("marketer").upload("PUT", "/playlists/placeholder", "files", Map.of("other.png", image)).status()).isEqualTo(403);
        assertThat(admin.upload("PUT", "/playlists/placeholder", "files", Map.of("placeholder.png", image)).status()).isEqualTo(200);

        Answer replaced = admin.get("/playlists/placeholder");
        assertThat(replaced.status()).isEqualTo(200);
        // Both sides pass through the same UTF-8 decoding, so equal strings mean the uploaded
        // bytes came back.
        assertThat(replaced.body()).isEqualTo(new String(image, StandardCharsets.UTF_8));
        // a new placeholder takes the place of the old one on the disk
        admin.upload("PUT", "/playlists/placeholder", "files", Map.of("replacement.png", image));
        // Only the last upload stays in the placeholder directory; the earlier file is removed.
        assertThat(Path.of(placeholderPath).toFile().list()).containsExactly("replacement.png");
    }

    /**
     * The settings are raw JSON fields spliced in after files. The answer body is the new
     * playlist's id, which the paths use.
     */
    static String create(Session session, String name, String settings) {
        Answer answer = session.send("POST", "/playlists", "{\"name\":\"%s\",\"files\":[],%s}".formatted(name, settings));
        assertThat(answer.status()).isEqualTo(200);
        return answer.body();
    }
}
