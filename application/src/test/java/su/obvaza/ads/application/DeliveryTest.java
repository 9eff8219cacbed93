package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import su.obvaza.ads.application.secutiry.KeyInitializer;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;
import su.obvaza.ads.sharecontent.persistance.repository.UnloadLogRepository;
import su.obvaza.ads.sharecontent.service.rsync.RsyncExchanger;
import su.obvaza.ads.sharecontent.service.rsync.RsyncScheduler;

/**
 * Connecting devices through the device stand-in and sending them their catalogs by rsync
 * (ssh is the test stand-in of src/test/bin, which runs the remote rsync on this machine).
 */
class DeliveryTest extends ApplicationTest {

    @Value("${shared.rootDir}")
    private String sharedRoot;
    @Value("${keystore.path}")
    private String keystorePath;
    @Autowired
    private DeviceConfigRepository deviceConfigRepository;
    @Autowired
    private UnloadLogRepository unloadLogRepository;
    @Autowired
    private RsyncExchanger rsyncExchanger;
    @Autowired
    private RsyncScheduler rsyncScheduler;

    @Test
    void connectsADeviceThatHasAnAddressAndFailsOneThatHasNone() throws Exception {
        Session admin = signIn("admin");
        String mark = UUID.randomUUID().toString();
        String device = createDevice(admin, "Плеер " + mark, null);
        admin.send("POST", "/devices", "{\"name\":\"Без адреса %s\",\"type\":\"pos\"}".formatted(mark));
        String noAddress = admin.get("/devices?" + param("filter[name]", "{\"filter\":[\"Без адреса %s\"]}".formatted(mark))).json()
                .path("devices").get(0).path("id").asText();
        int handshakes = DEVICE.handshakes().size();

        admin.send("POST", "/devices/connect?ids=%s,%s".formatted(device, noAddress), "{\"connect\":true}");

        awaitStatus(device, Device.DeviceStatus.CONNECTED);
        assertThat(DEVICE.handshakes().size()).isGreaterThan(handshakes);
        String config = Files.readString(Path.of(sharedRoot, device, "config", "conf.ini"));
        assertThat(config).contains("[RSYNC]", "TARGET_DIR = " + DEVICE_CATALOG, "USER_NAME = obvaza-ads");
        assertThat(Files.readString(Path.of(sharedRoot, device, "config", "key"))).startsWith("-----BEGIN PRIVATE KEY-----\n");
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(Path.of(sharedRoot, device, "content", "playlist.ini"))
                && Files.readString(Path.of(sharedRoot, device, "content", "playlist.ini")).contains("[Placeholder]"));
        Device failed = deviceRepository.findById(noAddress).orElseThrow();
        assertThat(failed.getStatus()).isEqualTo(Device.DeviceStatus.ERROR);
        assertThat(failed.getPayloadStatus()).startsWith("Не указан адрес устройства");
    }

    @Test
    void disconnectsADeviceAndConnectsItAgain() {
        Session admin = signIn("admin");
        String device = connectedDevice(admin);

        admin.send("POST", "/devices/connect?ids=" + device, "{\"connect\":false}");
        await().atMost(Duration.ofSeconds(10)).until(() -> deviceRepository.findById(device).orElseThrow().getStatus() == Device.DeviceStatus.NEW);
        assertThat(Path.of(sharedRoot, device)).doesNotExist();
        assertThat(deviceConfigRepository.existsById(device)).isFalse();
        // the device's key is gone from the key store file too, not only from the running program
        assertThatThrownBy(() -> new KeyInitializer(keystorePath, "keystore-password-placeholder").getSecretKeyByAlias(device));

        admin.send("POST", "/devices/connect?ids=" + device, "{\"connect\":true}");
        awaitStatus(device, Device.DeviceStatus.CONNECTED);
    }

    @Test
    void sendsTheCatalogAndCountsThePlaylistAsUnloadedUntilItChanges() throws Exception {
        Session admin = signIn("admin");
        String device = connectedDevice(admin);
        String mark = UUID.randomUUID().toString();
        String file = admin.upload("POST", "/ads-files?path=/", "files", Map.of(mark + ".png", TestMedia.png(9, 9))).json().path(mark + ".png").asText();
        String playlist = PlaylistsTest.create(admin, "Доставка " + mark, "\"week\":[]");
        admin.send("PUT", "/playlists/" + playlist, "{\"name\":\"Доставка %s\",\"files\":[{\"id\":\"%s\",\"duration\":5}],\"week\":[]}".formatted(mark, file));
        admin.send("PATCH", "/devices?ids=" + device, "{\"playlistIds\":[\"%s\"],\"updateMode\":\"REPLACE\"}".formatted(playlist));
        Path catalog = Path.of(sharedRoot, device, "content");
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(catalog.resolve(playlist).resolve(mark + ".png")));
        deviceRepository.updateLastUnloadState(device, Device.LastUnloadStatus.ERROR, "before", java.time.LocalDateTime.now().minusMinutes(1));

        rsyncExchanger.unloadContentToTheDevice(device);

        assertThat(DEVICE_CATALOG.resolve(playlist).resolve(mark + ".png")).exists();
        assertThat(DEVICE_CATALOG.resolve("playlist.ini")).hasSameTextualContentAs(catalog.resolve("playlist.ini"));
        assertThat(DEVICE_CATALOG.resolve("TF")).exists();
        await().atMost(Duration.ofSeconds(10)).until(() -> deviceRepository.findById(device).orElseThrow().getLastUnloadState() == Device.LastUnloadStatus.SUCCESS);
        assertThat(unloadLogRepository.findAll()).anyMatch(log -> log.getPlaylistId().equals(playlist) && log.getDeviceId().equals(device));
        assertThat(state(admin, playlist).path("unloadedDevices").asLong()).isEqualTo(1);

        admin.send("PUT", "/playlists/" + playlist, "{\"name\":\"Доставка %s\",\"files\":[{\"id\":\"%s\",\"duration\":8}],\"week\":[]}".formatted(mark, file));
        assertThat(state(admin, playlist).path("unloadedDevices").asLong()).isZero();
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.readString(catalog.resolve("playlist.ini")).contains("timeplay = 8"));
        rsyncExchanger.unloadContentToTheDevice(device);
        assertThat(state(admin, playlist).path("unloadedDevices").asLong()).isEqualTo(1);
        assertThat(state(admin, playlist).path("totalDevices").asLong()).isEqualTo(1);
    }

    @Test
    void refusesToSendACatalogOverTheMemoryQuota() throws Exception {
        Session admin = signIn("admin");
        String device = connectedDevice(admin);
        admin.send("PATCH", "/devices?ids=" + device, "{\"memoryQuota\":1}");
        FileUtils.writeByteArrayToFile(Path.of(sharedRoot, device, "content", "big.bin").toFile(), new byte[2 * 1024 * 1024]);

        rsyncExchanger.unloadContentToTheDevice(device);

        await().atMost(Duration.ofSeconds(10)).until(() -> deviceRepository.findById(device).orElseThrow().getLastUnloadState() == Device.LastUnloadStatus.ERROR);
        assertThat(deviceRepository.findById(device).orElseThrow().getLastUnloadStatePayload()).contains("quota");
        assertThat(DEVICE_CATALOG.resolve("big.bin")).doesNotExist();
    }

    @Test
    void sendsNothingOutsideTheSyncWindow() throws Exception {
        Session admin = signIn("admin");
        String device = connectedDevice(admin);
        Files.writeString(Path.of(sharedRoot, device, "content", "marker.txt"), device);
        LocalTime now = LocalTime.now(java.time.ZoneOffset.UTC);
        admin.send("PATCH", "/settings", "{\"syncStartTime\":\"%s\",\"syncEndTime\":\"%s\"}".formatted(now.plusHours(1).withNano(0), now.plusHours(2).withNano(0)));
        try {
            rsyncScheduler.startUnload();
        } finally {
            admin.send("PATCH", "/settings", "{}");
        }
        assertThat(DEVICE_CATALOG.resolve("marker.txt")).doesNotExist();
    }

    private String connectedDevice(Session admin) {
        String device = createDevice(admin, "Плеер " + UUID.randomUUID(), null);
        admin.send("POST", "/devices/connect?ids=" + device, "{\"connect\":true}");
        awaitStatus(device, Device.DeviceStatus.CONNECTED);
        return device;
    }

    private void awaitStatus(String device, Device.DeviceStatus status) {
        await().atMost(Duration.ofSeconds(15)).until(() -> deviceRepository.findById(device).orElseThrow().getStatus() == status);
    }

    private static JsonNode state(Session admin, String playlist) {
        return admin.get("/playlists?withState=true&" + param("filter[id]", "{\"filter\":%s,\"filterTo\":%s,\"operator\":\"BETWEEN\"}".formatted(playlist, playlist)))
                .json().path("playlists").get(0);
    }
}
