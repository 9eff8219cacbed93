/*
 * Stand-in for a player device's sync service, which ADS connects to before it delivers content
 * by rsync. Not a player: it answers POST /v1/command/connect as a device does. It agrees an EC key
 * with the request's serverKey, answers its own public key (X-PK), the IV (X-IV) and the AES-GCM
 * encrypted JSON {"catalog": "<its content directory>"}, and lets the request's clientKey log in by
 * adding it to the authorized_keys file of the account rsync logs in as.
 *
 * Start: java ... su.obvaza.ads.stubs.DeviceStub [port] [content directory] [authorized_keys file]
 * (the README has the whole command).
 */
package su.obvaza.ads.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStub extends JsonHttpServer {

    private final Path catalog;
    private final Path authorizedKeys;
    private final List<JsonNode> handshakes = new CopyOnWriteArrayList<>();

    public DeviceStub(int port, Path catalog, Path authorizedKeys) {
        super(port);
        this.catalog = catalog.toAbsolutePath();
        this.authorizedKeys = authorizedKeys;
    }

    public static void main(String[] args) {
        final DeviceStub stub = new DeviceStub(args.length > 0 ? Integer.parseInt(args[0]) : 49152,
                Path.of(args.length > 1 ? args[1] : "device/content"),
                Path.of(args.length > 2 ? args[2] : "/home/obvaza-ads/.ssh/authorized_keys"));
        System.out.println("Device stand-in listens on 127.0.0.1:" + stub.port() + ", catalog " + stub.catalog);
    }

    /**
     * The connect requests this device has answered.
     */
    public List<JsonNode> handshakes() {
        return handshakes;
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/v1/command/connect")) {
            respond(exchange, 404, Map.of("reason", "not found"));
            return;
        }
        final JsonNode request = JSON.readTree(exchange.getRequestBody());
        if (!request.hasNonNull("serverKey") || !request.hasNonNull("clientKey")) {
            respond(exchange, 400, Map.of("reason", "serverKey and clientKey are required"));
            return;
        }
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            final KeyPair keyPair = generator.generateKeyPair();
            final PublicKey serverKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(request.get("serverKey").asText())));
            final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(serverKey, true);
            final byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"), new GCMParameterSpec(128, iv));
            final byte[] body = cipher.doFinal(JSON.writeValueAsBytes(Map.of("catalog", catalog.toString())));

            Files.createDirectories(catalog);
            Files.createDirectories(authorizedKeys.toAbsolutePath().getParent());
            Files.writeString(authorizedKeys, request.get("clientKey").asText() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            handshakes.add(request);

            exchange.getResponseHeaders().set("X-PK", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            exchange.getResponseHeaders().set("X-IV", Base64.getEncoder().encodeToString(iv));
            respond(exchange, 200, "application/octet-stream", body);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            respond(exchange, 400, Map.of("reason", "bad key: " + ex.getMessage()));
        }
    }
}
