/*
 * Exercises the ads file library through its HTTP API as signed-in users. The tests upload media
 * and read back type, size and duration, name apart files and directories that clash, move
 * contents with a renamed directory, and edit tags and delete files and tags. Each test works
 * under its own random path, so listings filtered by that path see only that test's uploads while
 * the tests share one context and database. One test calls AdsFileService directly to see that a
 * file that fails to read leaves no record. The helpers upload multipart files and find a listed
 * item by name.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.content.service.AdsFileService;

class AdsFilesTest extends ApplicationTest {

    @Value("${content.rootDir}")
    private String contentRoot;
    @Autowired
    private AdsFileService adsFileService;

    @Test
    void uploadsMediaWithTheirMetadataAndServesThem() {
        Session marketer = signIn("marketer");
        String path = "/" + UUID.randomUUID();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // TestMedia.png(64, 48) and mp4(640, 360, 5) supply the width, height and duration that
        // the listing is later checked against.
        files.put("banner.png", TestMedia.png(64, 48));
        files.put("clip.mp4", TestMedia.mp4(640, 360, 5));
        JsonNode saved = upload(marketer, path, files);
        // Uploading banner.png twice more into the same path keeps the first file. The newcomers
        // are stored as banner_копия.png and then banner_копия_копия.png, one more suffix per
        // clash.
        upload(marketer, path, Map.of("banner.png", TestMedia.png(10, 10)));
        upload(marketer, path, Map.of("banner.png", TestMedia.png(10, 10)));

        // The filter is JSON inside a query parameter, so param encodes it whole.
        JsonNode listed = marketer.get("/ads-files?" + param("filter[path]", "{\"filter\":[\"%s\"]}".formatted(path))).json();
        assertThat(names(listed)).containsExactlyInAnyOrder("banner.png", "clip.mp4", "banner_копия.png", "banner_копия_копия.png");
        JsonNode clip = find(listed, "clip.mp4");
        assertThat(clip.path("type").asText()).isEqualTo("video");
        assertThat(clip.path("width").asInt()).isEqualTo(640);
        assertThat(clip.path("height").asInt()).isEqualTo(360);
        assertThat(clip.path("duration").asDouble()).isEqualTo(5.0);
        assertThat(find(listed, "banner.png").path("width").asInt()).isEqualTo(64);

        // The upload answer maps each file name to its id, and that id also serves as the file's
        // path under /static-resources.
        Answer served = marketer.get("/static-resources/" + saved.path("clip.mp4").asText());
        assertThat(served.status()).isEqualTo(200);
        assertThat(served.body().length()).isPositive();
    }

    @Test
    void keepsNoRecordOfAFileItCouldNotStore() {
        String path = "/" + UUID.randomUUID();
        // getBytes throws, as when an upload breaks off midway. uploadFile must then return an
        // empty list and leave nothing to list under the path.
        MultipartFile broken = new MockMultipartFile("files", "notes.txt", null, new byte[]{1}) {
            @Override
            public byte[] getBytes() throws IOException {
                throw new IOException("the upload broke off");
            }
        };

        assertThat(adsFileService.uploadFile(List.of(broken), path)).isEmpty();
        assertThat(signIn("admin").get("/ads-files?" + param("filter[path]", "{\"filter\":[\"%s\"]}".formatted(path))).json()).isEmpty();
    }

    @Test
    void namesNewDirectoriesApartAndMovesWhatLiesInARenamedOne() {
        Session admin = signIn("admin");
        String path = "/" + UUID.randomUUID();
        // The body returned by a directory POST is the new directory's id, which is used below to
        // rename it.
        String first = admin.send("POST", "/ads-files/directories", "{\"name\":\"Акции\",\"path\":\"%s\"}".formatted(path)).body();
        // Repeating a name within one path gives the second and third directories the suffixes (1)
        // and (2).
        admin.send("POST", "/ads-files/directories", "{\"name\":\"Акции\",\"path\":\"%s\"}".formatted(path));
        admin.send("POST", "/ads-files/directories", "{\"name\":\"Акции\",\"path\":\"%s\"}".formatted(path));
        assertThat(names(admin.get("/ads-files?" + param("filter[path]", "{\"filter\":[\"%s\"]}".formatted(path))).json()))
                .containsExactlyInAnyOrder("Акции", "Акции (1)", "Акции (2)");

        upload(admin, path + "/Акции", Map.of("inner.png", TestMedia.png(4, 4)));
        // The nested directory, which gets its own file, makes the rename check cover two levels.
        admin.send("POST", "/ads-files/directories", "{\"name\":\"Вложенная\",\"path\":\"%s/Акции\"}".formatted(path));
        upload(admin, path + "/Акции/Вложенная", Map.of("deep.png", TestMedia.png(4, 4)));
        // Renaming through PUT with an empty tagIds list must bring inner.png and the nested
        // directory, with its file, under the new path.
        assertThat(admin.send("PUT", "/ads-files/" + first, "{\"name\":\"Скидки\",\"path\":\"%s\",\"tagIds\":[]}".formatted(path)).status())
                .isEqualTo(200);

        assertThat(names(admin.get("/ads-files?" + param("filter[path]", "{\"filter\":[\"%s/Скидки\"]}".formatted(path))).json()))
                .containsExactlyInAnyOrder("inner.png", "Вложенная");
        assertThat(names(admin.get("/ads-files?" + param("filter[path]", "{\"filter\":[\"%s/Скидки/Вложенная\"]}".formatted(path))).json()))
                .containsExactly("deep.png");
    }

    @Test
    void editsTagsOfAGroupAndDeletesFilesFromTheDisk() throws Exception {
        Session admin = signIn("admin");
        String path = "/" + UUID.randomUUID();
        JsonNode saved = upload(admin, path, Map.of("a.png", TestMedia.png(8, 8), "b.png", TestMedia.png(8, 8)));
        String a = saved.path("a.png").asText();
        String b = saved.path("b.png").asText();
        String spring = admin.send("POST", "/file-tags", "{\"name\":\"весна\"}").body();
        String summer = admin.send("POST", "/file-tags", "{\"name\":\"лето\"}").body();

        // Without concatenateTags, a PATCH replaces the tags of every listed id; with it set to
        // true, the given tags are added to those already set. After this line a and b both carry
        // spring.
        admin.send("PATCH", "/ads-files?ids=%s,%s".formatted(a, b), "{\"tagIds\":[\"%s\"]}".formatted(spring));
        // a now carries spring and summer, while b still has only spring.
        admin.send("PATCH", "/ads-files?ids=" + a, "{\"tagIds\":[\"%s\"],\"concatenateTags\":true}".formatted(summer));
        assertThat(names(admin.get("/ads-files?" + param("filter[tagIds]", "{\"filter\":[\"%s\"]}".formatted(summer))).json()))
                .containsExactly("a.png");
        // This replacement leaves a with summer alone, so the spring filter matches b only.
        admin.send("PATCH", "/ads-files?ids=" + a, "{\"tagIds\":[\"%s\"]}".formatted(summer));
        assertThat(names(admin.get("/ads-files?" + param("filter[tagIds]", "{\"filter\":[\"%s\"]}".formatted(spring))).json()))
                .containsExactly("b.png");

        // Disk usage is read before the delete so that it can be shown to fall afterwards.
        long usage = admin.get("/maintenance/disk/usage").json().path("usageSpace").asLong();
        assertThat(admin.send("DELETE", "/ads-files?ids=" + a, null).status()).isEqualTo(200);
        // Files are stored under content.rootDir by id; only a's file must go, and b's must stay.
        assertThat(Files.exists(Path.of(contentRoot, a))).isFalse();
        assertThat(Files.exists(Path.of(contentRoot, b))).isTrue();
        assertThat(admin.get("/maintenance/disk/usage").json().path("usageSpace").asLong()).isLessThan(usage);
    }

    @Test
    void keepsFileTagsAndRefusesToDeleteOneInUse() {
        Session admin = signIn("admin");
        String tag = admin.send("POST", "/file-tags", "{\"name\":\"осень\"}").body();
        String unused = admin.send("POST", "/file-tags", "{\"name\":\"зима\"}").body();
        // PUT renames the tag in place, under its existing id.
        admin.send("PUT", "/file-tags/" + tag, "{\"name\":\"осень 2026\"}");
        assertThat(names(admin.get("/file-tags").json())).contains("осень 2026", "зима");

        JsonNode saved = upload(admin, "/" + UUID.randomUUID(), Map.of("c.png", TestMedia.png(8, 8)));
        admin.send("PATCH", "/ads-files?ids=" + saved.path("c.png").asText(), "{\"tagIds\":[\"%s\"]}".formatted(tag));
        // A tag attached to a file is refused with 400 and the code tagIsUsed, while the unused
        // tag below deletes with 200.
        Answer refused = admin.send("DELETE", "/file-tags/" + tag, null);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().path("code").asText()).isEqualTo("tagIsUsed");

        assertThat(admin.send("DELETE", "/file-tags/" + unused, null).status()).isEqualTo(200);
        assertThat(names(admin.get("/file-tags").json())).contains("осень 2026").doesNotContain("зима");
    }

    /**
     * Sends all files as parts named files in one multipart POST to the given path and requires a
     * 200 answer. The returned JSON maps each file name to its new id.
     */
    private JsonNode upload(Session session, String path, Map<String, byte[]> files) {
        Answer answer = session.upload("POST", "/ads-files?" + param("path", path), "files", files);
        assertThat(answer.status()).isEqualTo(200);
        return answer.json();
    }

    /**
     * Scans the items in order and returns the first whose name matches, or fails the test with an
     * AssertionError when none does.
     */
    private static JsonNode find(JsonNode items, String name) {
        for (JsonNode item : items) {
            if (item.path("name").asText().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no " + name);
    }
}
