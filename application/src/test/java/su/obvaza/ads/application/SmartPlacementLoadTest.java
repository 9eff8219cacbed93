/*
 * Runs the playlist load from start to finish inside the application that ApplicationTest starts.
 * A device with a size tag and a shop id gets a generated playlist, the playlist's files and a
 * playlist.ini on the shared disk, and it loses them again once it is untagged. The second test
 * blanks the partner id and then the technical user through reflection and runs a load each time.
 * It then reads the sync log for the messages that stop the load. Loads are started either
 * directly through PlaylistLoadScheduler or over HTTP, and the sync log is flushed before its rows
 * are read.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.ads.device.integration.cashserver.CsTechUserExecutor;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpApi;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.repository.SpSyncLogRepository;
import su.obvaza.ads.smartplacement.service.PlaylistLoadScheduler;
import su.obvaza.ads.smartplacement.service.SpSyncLogService;

/**
 * The SmartPlacement load with the stand-ins serving the Cash Server and SmartPlacement.
 */
class SmartPlacementLoadTest extends ApplicationTest {

    @Autowired
    private PlaylistLoadScheduler playlistLoadScheduler;
    @Autowired
    private SpSyncLogService syncLogService;
    @Autowired
    private SpSyncLogRepository syncLogRepository;
    @Autowired
    private PlaylistRepository playlistRepository;
    @Autowired
    private SpApi spApi;
    @Autowired
    private CsTechUserExecutor techUserExecutor;
    /**
     * Root of the shared directory where each device's content/playlist.ini is written; the first
     * test reads the file from here.
     */
    @Value("${shared.rootDir}")
    private String sharedRoot;

    @Test
    void loadsAdPlaylistsOntoTaggedDevicesAndTakesThemOffUntaggedOnes() throws Exception {
        Session admin = signIn("admin");
        // The POST answers with the new tag's id, which goes raw into the device's tag list.
        String tag = admin.send("POST", "/device-tags", "{\"name\":\"displayM\"}").body();
        // The id is wrapped in quotes to make a JSON string element, and a random UUID keeps the
        // device name unique.
        String device = createDevice(admin, "Экран SP " + UUID.randomUUID(), "\"%s\"".formatted(tag));
        admin.send("PATCH", "/devices?ids=" + device, "{\"shopId\":\"shop-1\"}");
        connect(device);

        AtomicReference<Runnable> held = new AtomicReference<>();
        // The load is handed to held.set instead of being run, so it stays started but unfinished.
        // That is why the HTTP start right after it is refused with 409.
        assertThat(playlistLoadScheduler.startLoadPlaylists(held::set)).isTrue();
        assertThat(admin.send("POST", "/smart-placement/playlists/load", null).status()).isEqualTo(409);
        // Runs the held load on the test thread, so its results are in place when the next lines
        // read them.
        held.get().run();

        List<Playlist> playlists = deviceRepository.findById(device).orElseThrow().getPlaylists();
        // The expected name joins the prefix to the device's stored name, e.g. "SP S001 M Экран SP
        // <uuid>".
        assertThat(playlists).extracting(Playlist::getName).containsExactly("SP S001 M " + deviceRepository.findById(device).orElseThrow().getName());
        assertThat(playlists.getFirst().getFiles()).hasSize(2).extracting("duration").containsExactly(10, 5);
        // The downloaded files show up in the file list under /SmartPlacement. The filter goes in
        // the query as a URL parameter that holds JSON.
        assertThat(names(admin.get("/ads-files?" + param("filter[path]", "{\"filter\":[\"/SmartPlacement\"]}")).json()))
                .contains("banner-m.png", "clip.mp4");
        // The file may appear only after the load has returned, so the test polls for up to 10
        // seconds until it exists and names the playlist.
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(Path.of(sharedRoot, device, "content", "playlist.ini"))
                && Files.readString(Path.of(sharedRoot, device, "content", "playlist.ini")).contains("SP S001 M"));
        // Flushed first so that the repository read below sees the log entries.
        syncLogService.flush();
        // The load keeps going past bad content: it logs INVALID_CONTENT and FILE_ERROR entries
        // and still ends with the finished message.
        assertThat(syncLogRepository.findAll()).extracting(SpSyncLog::getErrorType)
                .contains("INVALID_CONTENT", "FILE_ERROR");
        assertThat(syncLogRepository.findAll()).extracting(SpSyncLog::getMessage)
                .contains("SmartPlacement content ad-both has both image and video fields, skipped",
                        "SmartPlacement content ad-none has neither image nor video fields, skipped",
                        "SmartPlacement playlist load finished");

        // Counts the requests so far, so the check below looks only at those of the second load.
        int requests = SMART_PLACEMENT.requests().size();
        // 202: this load runs in the background instead of on the request thread.
        assertThat(admin.send("POST", "/smart-placement/playlists/load", null).status()).isEqualTo(202);
        // the load started over HTTP is over once a new one can start; that one runs here and now
        await().atMost(Duration.ofSeconds(20)).until(() -> playlistLoadScheduler.startLoadPlaylists(Runnable::run));
        // Files already downloaded are not fetched again, so no new request names banner-m.png or
        // clip.mp4.
        assertThat(SMART_PLACEMENT.requests().subList(requests, SMART_PLACEMENT.requests().size()))
                .noneMatch(request -> request.contains("banner-m.png") || request.contains("clip.mp4"));

        // Clearing every tag takes the device out of the next load.
        admin.send("PATCH", "/devices?ids=" + device, "{\"tagIds\":[]}");
        // Runs synchronously here, so the results can be checked straight after.
        playlistLoadScheduler.loadPlaylists();

        assertThat(deviceRepository.findById(device).orElseThrow().getPlaylists()).isEmpty();
        // The playlist row itself is deleted, not just unlinked from the device.
        assertThat(playlistRepository.existsById(playlists.getFirst().getId())).isFalse();
    }

    @Test
    void stopsWhenSmartPlacementOrTheCashServerUserIsNotConfigured() {
        Session admin = signIn("admin");
        String tag = admin.send("POST", "/device-tags", "{\"name\":\"displayS\"}").body();
        String device = createDevice(admin, "Экран SP " + UUID.randomUUID(), "\"%s\"".formatted(tag));
        admin.send("PATCH", "/devices?ids=" + device, "{\"shopId\":\"shop-1\"}");
        connect(device);

        // Blanks the partner id for one load. The finally block restores it, so a failing load
        // cannot leave it blank for later tests.
        ReflectionTestUtils.setField(spApi, "partnerId", "");
        try {
            playlistLoadScheduler.loadPlaylists();
        } finally {
            ReflectionTestUtils.setField(spApi, "partnerId", "partner-1");
        }
        // The same pattern for the user of CsTechUserExecutor.
        ReflectionTestUtils.setField(techUserExecutor, "user", "");
        try {
            playlistLoadScheduler.loadPlaylists();
        } finally {
            ReflectionTestUtils.setField(techUserExecutor, "user", "tech");
        }

        syncLogService.flush();
        // The partner-id message is matched by prefix because more text follows it. The user
        // message must appear whole.
        assertThat(syncLogRepository.findAll()).extracting(SpSyncLog::getMessage)
                .anyMatch(message -> message.startsWith("SmartPlacement playlist load is stopped: Property \"smart-placement.partner-id\" is not configured"))
                .contains("Property \"cs.tech.user\" is not configured, playlists are not loaded");
        assertThat(deviceRepository.findById(device).orElseThrow().getPlaylists()).isEmpty();
    }
}
