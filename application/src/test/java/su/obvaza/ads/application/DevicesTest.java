package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

class DevicesTest extends ApplicationTest {

    @Test
    void createsListsAndEditsDevices() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String first = createDevice(admin, "Экран A " + mark, null);
        createDevice(admin, "Экран B " + mark, null);
        assertThat(admin.send("POST", "/devices", "{\"name\":\"x\",\"type\":\"pos\",\"playlistIds\":[\"1\"]}").status())
                .isNotEqualTo(200);

        JsonNode page = admin.get("/devices?" + param("filter[name]", "{\"filter\":[\"%s\"],\"operator\":\"CONTAINS\"}".formatted(mark))
                + "&" + param("sort[name]", "{\"direction\":\"DESC\",\"order\":1}")
                + "&" + param("pagination[size]", "1")).json();
        assertThat(page.path("totalElements").asInt()).isEqualTo(2);
        assertThat(names(page.path("devices"))).containsExactly("Экран B " + mark);

        admin.send("PUT", "/devices/" + first, "{\"name\":\"Экран C %s\",\"ip\":\"10.1.1.1\",\"type\":\"SST\",\"tagIds\":[],\"uploadSpeedLimit\":100,\"memoryQuota\":512}".formatted(mark));
        JsonNode edited = device(admin, first);
        assertThat(edited.path("name").asText()).isEqualTo("Экран C " + mark);
        assertThat(edited.path("ip").asText()).isEqualTo("10.1.1.1");
        assertThat(edited.path("memoryQuota").asInt()).isEqualTo(512);

        admin.send("PATCH", "/devices?ids=" + first, "{\"shopId\":\"shop-9\",\"uploadSpeedLimit\":7}");
        assertThat(device(admin, first).path("shopId").asText()).isEqualTo("shop-9");
        assertThat(device(admin, first).path("uploadSpeedLimit").asInt()).isEqualTo(7);

        // an explicit null clears a list, and the last unload state alone is a filter
        String tag = admin.send("POST", "/device-tags", "{\"name\":\"%s\"}".formatted(mark)).body();
        admin.send("PATCH", "/devices?ids=" + first, "{\"tagIds\":[\"%s\"]}".formatted(tag));
        assertThat(admin.send("PATCH", "/devices?ids=" + first, "{\"tagIds\":null}").status()).isEqualTo(200);
        assertThat(device(admin, first).path("tagIds")).isEmpty();
        assertThat(admin.send("PATCH", "/devices/filter", "{\"selector\":{\"type\":\"FILTERS\",\"filter\":{\"lastUpdateStatus\":"
                + "{\"filter\":[\"none\"]}}},\"properties\":{\"memoryQuota\":1}}").status()).isEqualTo(200);
    }

    @Test
    void showsAMarketerOnlyConnectedDevicesAndLetsItChangeOnlyPlaylistsAndTags() {
        Session admin = signIn("admin");
        Session marketer = signIn("marketer");
        String mark = UUID.randomUUID().toString();
        String connected = createDevice(admin, "Подключён " + mark, null);
        String idle = createDevice(admin, "Выключен " + mark, null);
        connect(connected);
        String tag = admin.send("POST", "/device-tags", "{\"name\":\"%s\"}".formatted(mark)).body();

        String byName = param("filter[name]", "{\"filter\":[\"%s\"],\"operator\":\"CONTAINS\"}".formatted(mark));
        assertThat(names(marketer.get("/devices?" + byName).json().path("devices"))).containsExactly("Подключён " + mark);
        assertThat(marketer.send("PATCH", "/devices?ids=" + connected, "{\"shopId\":\"x\"}").status()).isEqualTo(403);
        assertThat(marketer.send("PATCH", "/devices/filter", "{\"selector\":{\"type\":\"IDS\",\"ids\":[\"%s\"]},\"properties\":{\"memoryQuota\":1}}"
                .formatted(connected)).status()).isEqualTo(403);

        assertThat(marketer.send("PATCH", "/devices/filter", ("{\"selector\":{\"type\":\"FILTERS\",\"filter\":{\"name\":{\"filter\":[\"%s\"],"
                + "\"operator\":\"CONTAINS\"}}},\"properties\":{\"tagIds\":[\"%s\"]}}").formatted(mark, tag)).status()).isEqualTo(200);
        assertThat(device(admin, connected).path("tagIds").get(0).asText()).isEqualTo(tag);
        assertThat(device(admin, idle).path("tagIds")).isEmpty();
        assertThat(deviceRepository.findById(connected).orElseThrow().toString()).contains(mark);

        String playlist = admin.send("POST", "/playlists", "{\"name\":\"p %s\",\"files\":[],\"week\":[]}".formatted(mark)).body();
        Answer refused = admin.send("PATCH", "/devices?ids=%s,%s".formatted(connected, idle),
                "{\"playlistIds\":[\"%s\"],\"updateMode\":\"REPLACE\"}".formatted(playlist));
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().path("code").asText()).isEqualTo("someDeviceNotConnected");

        // a playlist change that fails on a device leaves the devices as they were and says so
        Answer failed = admin.send("PATCH", "/devices?ids=" + connected, "{\"playlistIds\":[\"%s\"],\"shopId\":\"shop-x\"}".formatted(playlist));
        assertThat(failed.status()).isEqualTo(500);
        assertThat(device(admin, connected).path("shopId").asText()).isNotEqualTo("shop-x");
    }

    @Test
    void deletesOnlyDevicesThatAreNotInUse() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String fresh = createDevice(admin, "Новый " + mark, null);
        String working = createDevice(admin, "Рабочий " + mark, null);
        connect(working);

        Answer answer = admin.send("DELETE", "/devices?ids=%s,%s".formatted(fresh, working), null);

        assertThat(answer.body()).contains(working).doesNotContain(fresh);
        assertThat(deviceRepository.existsById(fresh)).isFalse();
        assertThat(deviceRepository.existsById(working)).isTrue();
    }

    @Test
    void findsDevicesThatHaveAllTheTagsAsked() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String red = admin.send("POST", "/device-tags", "{\"name\":\"red %s\"}".formatted(mark)).body();
        String blue = admin.send("POST", "/device-tags", "{\"name\":\"blue %s\"}".formatted(mark)).body();
        createDevice(admin, "Оба " + mark, "\"%s\",\"%s\"".formatted(red, blue));
        createDevice(admin, "Красный " + mark, "\"%s\"".formatted(red));

        assertThat(names(admin.get("/devices?" + param("filter[tagIds]", "{\"filter\":[\"%s\",\"%s\"]}".formatted(red, blue))).json().path("devices")))
                .containsExactly("Оба " + mark);
        assertThat(names(admin.get("/devices?" + param("filter[tagIds]", "{\"filter\":[\"%s\"]}".formatted(red))).json().path("devices")))
                .containsExactlyInAnyOrder("Оба " + mark, "Красный " + mark);
    }

    @Test
    void keepsDeviceTags() {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String tag = admin.send("POST", "/device-tags", "{\"name\":\"%s\"}".formatted(mark)).body();
        assertThat(admin.send("PUT", "/device-tags/" + tag, "{\"name\":\"renamed %s\"}".formatted(mark)).status()).isEqualTo(200);
        assertThat(names(admin.get("/device-tags").json())).contains("renamed " + mark);

        assertThat(admin.send("DELETE", "/device-tags/" + tag, null).status()).isEqualTo(200);
        assertThat(names(admin.get("/device-tags").json())).doesNotContain("renamed " + mark);
    }

    private static JsonNode device(Session admin, String id) {
        return admin.get("/devices?" + param("filter[id]", "{\"filter\":[\"%s\"]}".formatted(id))).json().path("devices").get(0);
    }
}
