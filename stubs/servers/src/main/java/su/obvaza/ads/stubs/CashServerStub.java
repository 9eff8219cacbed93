/*
 * Stand-in for the retailer's Cash Server (CS), which ADS signs users in with and reads shops,
 * devices, localities and regions from. Not the real server: it answers the calls that ADS makes
 * from a small data file (stubs/servers/data/cs-data.json), applying the filters, sort and page
 * it is sent. Find calls need the HTTP Basic credentials of a user of the data file.
 *
 * Start: java -cp stubs/servers/target/classes:<jackson> su.obvaza.ads.stubs.CashServerStub [port] [data file]
 * (the README has the whole command).
 */
package su.obvaza.ads.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

public class CashServerStub extends JsonHttpServer {

    private static final String PREFIX = "/CSrest/rest/v2/";

    private final JsonNode data;

    public CashServerStub(int port, Path dataFile) throws IOException {
        super(port);
        this.data = JSON.readTree(dataFile.toFile());
    }

    public static void main(String[] args) throws IOException {
        final CashServerStub stub = new CashServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 38051,
                Path.of(args.length > 1 ? args[1] : "stubs/servers/data/cs-data.json"));
        System.out.println("Cash Server stand-in listens on 127.0.0.1:" + stub.port());
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX)) {
            respond(exchange, 404, Map.of("error", "not found"));
            return;
        }
        final JsonNode body = JSON.readTree(exchange.getRequestBody());
        final String call = path.substring(PREFIX.length());
        if (call.equals("login")) {
            login(exchange, body);
            return;
        }
        if (findUser(exchange) == null) {
            respond(exchange, 401, Map.of("error", "unauthorized"));
            return;
        }
        final String collection = switch (call) {
            case "shops/find" -> "shops";
            case "devices/find" -> "devices";
            case "localities/find" -> "localities";
            case "regions/find" -> "regions";
            default -> null;
        };
        if (collection == null) {
            respond(exchange, 404, Map.of("error", "not found"));
            return;
        }
        final Map<String, String> query = query(exchange);
        final long page = Long.parseLong(query.getOrDefault("page", "0"));
        final long size = Long.parseLong(query.getOrDefault("size", String.valueOf(Integer.MAX_VALUE)));
        List<JsonNode> items = StreamSupport.stream(data.path(collection).spliterator(), false)
                .filter(filter(body.path("filter")))
                .sorted(order(body.path("sort")))
                .skip(page * size)
                .limit(size)
                .toList();
        if ("PLAIN".equals(query.get("view"))) {
            items = items.stream().map(CashServerStub::plain).toList();
        }
        respond(exchange, 200, items);
    }

    private void login(HttpExchange exchange, JsonNode body) throws IOException {
        final JsonNode user = user(body.path("login").asText(), body.path("password").asText());
        if (user == null) {
            respond(exchange, 400, Map.of("error", "Login or password is incorrect"));
            return;
        }
        respond(exchange, 200, Map.of(
                "login", user.path("login").asText(),
                "isBlocked", user.path("blocked").asBoolean(),
                "passwordExpiring", user.path("passwordExpiring").asBoolean(),
                "userRights", Map.of("ADMIN_CONTROL_CENTER", Map.of(
                        "rightOrder", 1, "typeUserRight", "CONTROL_CENTER", "value", user.path("admin").asBoolean()))));
    }

    private JsonNode findUser(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 ? user(credentials[0], credentials[1]) : null;
    }

    private JsonNode user(String login, String password) {
        for (JsonNode user : data.path("users")) {
            if (user.path("login").asText().equals(login) && user.path("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The filters by field name: STRING (values, exact or as regular expressions) and BOOLEAN (checked), each may exclude.
     */
    private static Predicate<JsonNode> filter(JsonNode filters) {
        Predicate<JsonNode> predicate = item -> true;
        for (Map.Entry<String, JsonNode> entry : filters.properties()) {
            final String field = entry.getKey();
            final JsonNode condition = entry.getValue();
            final Predicate<JsonNode> match;
            if ("BOOLEAN".equals(condition.path("objectType").asText())) {
                match = item -> item.path(field).asBoolean() == condition.path("checked").asBoolean();
            } else {
                final boolean regex = condition.path("useRegex").asBoolean();
                final List<String> values = StreamSupport.stream(condition.path("values").spliterator(), false).map(JsonNode::asText).toList();
                match = item -> {
                    final String value = item.path(field).asText(null);
                    return value != null && values.stream().anyMatch(v -> regex ? value.matches(v) : value.equals(v));
                };
            }
            predicate = predicate.and(condition.path("exclude").asBoolean() ? match.negate() : match);
        }
        return predicate;
    }

    private static Comparator<JsonNode> order(JsonNode sort) {
        Comparator<JsonNode> comparator = (first, second) -> 0;
        for (JsonNode order : sort) {
            final String property = order.path("property").asText();
            Comparator<JsonNode> byProperty = Comparator.comparing(item -> item.path(property).asText(""));
            comparator = comparator.thenComparing("DESC".equals(order.path("direction").asText()) ? byProperty.reversed() : byProperty);
        }
        return comparator;
    }

    /**
     * The PLAIN view: a shop's locality by its id alone.
     */
    private static JsonNode plain(JsonNode item) {
        final JsonNode copy = item.deepCopy();
        if (copy.has("locality")) {
            ((ObjectNode) copy).set("locality",
                    JSON.createObjectNode().put("id", item.path("locality").path("id").asText()));
        }
        return copy;
    }
}
