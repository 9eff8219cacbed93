/*
 * Stand-in for the SmartPlacement ad service, which ADS asks for the ads of a shop. Not the real
 * service: GET v2/partners/{partnerId}/publicDisplayPlacements/{placementId}/impressions answers the
 * content of the store (custom.store) from a small data file (stubs/servers/data/sp-data.json); a field
 * value that starts with "/media/" is a file of the media folder named at start, which the stand-in
 * serves itself. An unknown partner or placement answers 404, an unknown store no content.
 *
 * Start: java ... su.obvaza.ads.stubs.SmartPlacementStub [port] [data file] [media folder]
 * (the README has the whole command).
 */
package su.obvaza.ads.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartPlacementStub extends JsonHttpServer {

    private static final Pattern IMPRESSIONS = Pattern.compile("/v2/partners/([^/]+)/publicDisplayPlacements/([^/]+)/impressions");

    private final JsonNode data;
    private final Path media;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SmartPlacementStub(int port, Path dataFile, Path media) throws IOException {
        super(port);
        this.data = JSON.readTree(dataFile.toFile());
        this.media = media.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        final SmartPlacementStub stub = new SmartPlacementStub(args.length > 0 ? Integer.parseInt(args[0]) : 38052,
                Path.of(args.length > 1 ? args[1] : "stubs/servers/data/sp-data.json"),
                Path.of(args.length > 2 ? args[2] : "stubs/servers/data/media"));
        System.out.println("SmartPlacement stand-in listens on 127.0.0.1:" + stub.port());
    }

    /**
     * The paths and queries it was asked, in order.
     */
    public List<String> requests() {
        return requests;
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        requests.add(path + "?" + exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/media/")) {
            final Path file = media.resolve(path.substring("/media/".length())).normalize();
            if (!file.startsWith(media) || !Files.isRegularFile(file)) {
                respond(exchange, 404, Map.of("error", "no such file"));
                return;
            }
            respond(exchange, 200, Objects.requireNonNullElse(Files.probeContentType(file), "application/octet-stream"),
                    Files.readAllBytes(file));
            return;
        }
        final Matcher matcher = IMPRESSIONS.matcher(path);
        final JsonNode placement = matcher.matches() ? data.path("partners").path(matcher.group(1)).path(matcher.group(2)) : null;
        if (placement == null || placement.isMissingNode()) {
            respond(exchange, 404, Map.of("error", "unknown partner or placement"));
            return;
        }
        final String base = "http://127.0.0.1:" + port();
        final JsonNode content = placement.path(query(exchange).getOrDefault("custom.store", "")).deepCopy();
        for (JsonNode item : content) {
            for (JsonNode field : item.path("fields")) {
                final String value = field.path("value").asText();
                if (value.startsWith("/media/")) {
                    ((ObjectNode) field).put("value", base + value);
                }
            }
        }
        respond(exchange, 200, Map.of("id", UUID.randomUUID().toString(),
                "content", content.isArray() ? content : JSON.createArrayNode()));
    }
}
