/*
 * Gives every application test one running server and its helpers. The static fields start
 * CashServerStub and SmartPlacementStub, set database properties and build a DeviceStub. settings
 * then points the application's cs.url, sync.service.port and smart-placement.url at their ports
 * before the context starts. Session is an HTTP client with its own cookie jar that calls the API
 * under /ads/api on the random server port, and signIn posts credentials through it so that later
 * calls carry the session cookie. Answer keeps a response's status and body and parses the body as
 * JSON on demand; the remaining helpers build query parameters, list names and create devices.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.ActiveProfiles;

import su.obvaza.ads.common.config.PropertyProvider;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.stubs.CashServerStub;
import su.obvaza.ads.stubs.DeviceStub;
import su.obvaza.ads.stubs.SmartPlacementStub;

/**
 * The program as it runs: one shared context on the test database, the Cash Server stand-in serving CS,
 * and HTTP sessions signed in through it.
 */
@ActiveProfiles("test")
@SpringBootTest(classes = Starter.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTest {

    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static fields initialize in the order written, before any static method runs, so settings
     * finds CASH_SERVER, SMART_PLACEMENT and DEVICE already built.
     */
    protected static final CashServerStub CASH_SERVER = startCashServer();

    protected static final SmartPlacementStub SMART_PLACEMENT = startSmartPlacement();

    /**
     * Resolved to an absolute path once, against the working directory at class initialization.
     */
    protected static final Path DEVICE_CATALOG = Path.of("target/test-data/device/content").toAbsolutePath();

    protected static final DeviceStub DEVICE = new DeviceStub(0, DEVICE_CATALOG, Path.of("target/test-data/device/authorized_keys"));

    @LocalServerPort
    protected int port;

    @Autowired
    protected DeviceRepository deviceRepository;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // cs.url ends in /CSrest/rest/, the same base that AuthTest hands to CsAuthService
        // directly.
        registry.add("cs.url", () -> "http://127.0.0.1:%s/CSrest/rest/".formatted(CASH_SERVER.port()));
        registry.add("sync.service.port", DEVICE::port);
        registry.add("smart-placement.url", () -> "http://127.0.0.1:%s/".formatted(SMART_PLACEMENT.port()));
    }

    private static CashServerStub startCashServer() {
        try {
            // mkdirs creates target/test-data when absent and does nothing when it already exists.
            Path.of("target/test-data").toFile().mkdirs();
            // the tests start each exchange themselves
            PropertyProvider properties = new PropertyProvider(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/ads_test", "ads", "ads"));
            // migrate is called first and setProperty after it, both on the ads_test database and
            // ahead of the application context.
            properties.migrate();
            properties.setProperty("rsync.scheduler.period", 3600);
            return new CashServerStub(0, Path.of("../stubs/servers/data/cs-data.json"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Encodes name and value separately in UTF-8 and joins them with '=': param("filter[path]",
     * "x") gives filter%5Bpath%5D=x.
     */
    protected static String param(String name, String value) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Keeps array order; an item without a name contributes an empty string, because path returns
     * a missing node whose asText is "".
     */
    protected static List<String> names(JsonNode items) {
        return StreamSupport.stream(items.spliterator(), false).map(item -> item.path("name").asText()).toList();
    }

    /**
     * tagIds is placed raw inside the JSON array, so callers pass already quoted, comma-separated
     * ids, and null gives an empty array. The id returned comes from the first device matching the
     * name filter, so the name should not match any other device.
     */
    protected String createDevice(Session admin, String name, String tagIds) {
        assertThat(admin.send("POST", "/devices", "{\"name\":\"%s\",\"ip\":\"127.0.0.1\",\"type\":\"pos\",\"tagIds\":[%s]}"
                .formatted(name, tagIds == null ? "" : tagIds)).status()).isEqualTo(200);
        return admin.get("/devices?" + param("filter[name]", "{\"filter\":[\"%s\"]}".formatted(name))).json()
                .path("devices").get(0).path("id").asText();
    }

    /**
     * Marks the device CONNECTED directly in the repository, with "test" and the current time,
     * without any device contacting the server.
     */
    protected void connect(String deviceId) {
        deviceRepository.updateStatus(deviceId, Device.DeviceStatus.CONNECTED, "test", LocalDateTime.now());
    }

    private static SmartPlacementStub startSmartPlacement() {
        try {
            return new SmartPlacementStub(0, Path.of("../stubs/servers/data/sp-data.json"), Path.of("../stubs/servers/data/media"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Uses the login as the password too, and fails with the response body when the answer is not
     * 200. After a success, the session cookie stays in the returned Session.
     */
    protected Session signIn(String login) {
        Session session = new Session();
        Answer answer = session.send("POST", "/sign-in", "{\"userName\":\"%s\",\"password\":\"%s\"}".formatted(login, login));
        if (answer.status() != 200) {
            throw new IllegalStateException("Can not sign in as " + login + ": " + answer.body());
        }
        return session;
    }

    /**
     * json parses the body anew on each call and wraps any parse failure in UncheckedIOException.
     */
    protected record Answer(int status, String body) {
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /**
     * An HTTP client with its own cookies, as one browser tab of a user.
     */
    protected class Session {
        /**
         * Each Session gets its own CookieManager, so signing in or out in one leaves the others
         * untouched.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public Answer get(String path) {
            return send("GET", path, null);
        }

        /**
         * Sends a JSON body when json is non-null and an empty body otherwise, with the JSON
         * content type set either way.
         */
        public Answer send(String method, String path, String json) {
            return send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/json")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                    .build());
        }

        /**
         * The interrupt flag is restored on the thread before the exception becomes an
         * IllegalStateException, so callers further up still see it.
         */
        public Answer send(HttpRequest request) {
            try {
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                return new Answer(response.statusCode(), response.body());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Sends the files as the multipart parts of one name.
         */
        public Answer upload(String method, String path, String partName, Map<String, byte[]> files) {
            String boundary = UUID.randomUUID().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Parts follow the map's iteration order: a LinkedHashMap keeps insertion order, while
            // Map.of guarantees none.
            files.forEach((name, content) -> {
                body.writeBytes(("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").formatted(boundary, partName, name)
                        .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(content);
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            });
            // The closing delimiter is the boundary followed by two hyphens, and it ends the body.
            body.writeBytes("--%s--\r\n".formatted(boundary).getBytes(StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build());
        }

        /**
         * Uses the port of the enclosing test instance and prefixes /ads/api, so "/shops" becomes
         * /ads/api/shops on that port.
         */
        public URI uri(String path) {
            return URI.create("http://127.0.0.1:%s/ads/api%s".formatted(port, path));
        }
    }
}
