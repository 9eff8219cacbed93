/*
 * Drives a desktop player through AD_SYNC from end to end. It fixes the licence answer, registers
 * a device with an EC public key over HTTP, and waits for the server to write a config naming
 * AD_SYNC. It then opens an RSocket channel with AdSyncPeer and proves it holds the shared key by
 * encrypting the server's challenge. With the channel verified, the test fills the device's
 * catalog on the server side, runs AdSyncExecutor and checks that the peer directory mirrors it.
 * Finally it changes two files and checks that a second run brings them over and leaves no
 * difference.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.when;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.rsocket.server.LocalRSocketServerPort;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import su.obvaza.ads.common.licence.LicenceResolver;
import su.obvaza.ads.common.licence.License;
import su.obvaza.ads.sharecontent.service.adsync.AdSyncExecutor;

/**
 * The AD_SYNC path behind the licence check: this test's own setup gives its LicenceResolver a licence
 * with desktop players; the program itself only ever gets the stand-in's refusal.
 */
class AdSyncTest extends ApplicationTest {

    @MockitoBean
    private LicenceResolver licenceResolver;
    @Autowired
    private AdSyncExecutor adSyncExecutor;
    @LocalRSocketServerPort
    private int rsocketPort;
    @Value("${shared.rootDir}")
    private String sharedRoot;
    @TempDir
    Path peerDir;

    @Test
    void registersAPlayerAuthenticatesItsChannelAndSyncsItsCatalog() throws Exception {
        // The licence is GOOD and carries the ads_desktop feature; this is what getLicence returns
        // to the application throughout this test.
        when(licenceResolver.getLicence()).thenReturn(License.builder().status(License.Status.GOOD)
                .extendedFeature(List.of(new License.ExtendedFeatures("ads_desktop", null, 100L))).build());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // ECDH in sharedSecret requires the server's key to lie on the same curve as this one.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair player = generator.generateKeyPair();

        Session anonymous = new Session();
        // The public key travels in X-KEY as Base64 of its X.509 encoding, the same form that
        // sharedSecret decodes the server's key from.
        Answer registered = anonymous.send(HttpRequest.newBuilder(anonymous.uri("/devices/registration?type=DESKTOP"))
                .header("X-KEY", Base64.getEncoder().encodeToString(player.getPublic().getEncoded()))
                .header("X-NAME", "player-ad-sync").PUT(HttpRequest.BodyPublishers.noBody()).build());
        assertThat(registered.status()).isEqualTo(200);
        String deviceId = registered.json().path("deviceId").asText();
        // deviceId names the device's folder under shared.rootDir, and key is the server's public
        // key for the agreement.
        SecretKeySpec secret = sharedSecret(player, registered.json().path("key").asText());
        Path catalog = Path.of(sharedRoot, deviceId, "content");
        // The channel is opened only after conf.ini mentions AD_SYNC, polling for up to ten
        // seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(Path.of(sharedRoot, deviceId, "config", "conf.ini"))
                && Files.readString(Path.of(sharedRoot, deviceId, "config", "conf.ini")).contains("AD_SYNC"));

        RSocketRequester channel = new AdSyncPeer(peerDir).connect(deviceId, rsocketPort);
        byte[] challenge = channel.route("channel.init").retrieveMono(byte[].class).block(Duration.ofSeconds(10));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // AES-GCM with a 128-bit tag and a 12-byte nonce: the ciphertext is the challenge plus 16
        // tag bytes, and it verifies only under the same secret and nonce.
        cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, new byte[12]));
        byte[] verified = channel.route("channel.verify").data(cipher.doFinal(challenge)).retrieveMono(byte[].class).block(Duration.ofSeconds(10));
        // A single byte 1 is the answer expected for a matching response.
        assertThat(verified).containsExactly(1);
        // another connection that only announces the same device leaves the authenticated session alone
        RSocketRequester intruder = new AdSyncPeer(peerDir).connect(deviceId, rsocketPort);
        // This second connection sends only channel.init, never channel.verify, and is closed
        // before any sync starts.
        intruder.route("channel.init").retrieveMono(byte[].class).block(Duration.ofSeconds(10));
        intruder.dispose();

        // The catalog gets a playlist, a 3000-byte clip in subfolder 1 and a small text file TF.
        // stale.png exists only on the peer, so the sync has something to remove.
        Files.createDirectories(catalog.resolve("1"));
        Files.writeString(catalog.resolve("playlist.ini"), "[1]\n");
        FileUtils.writeByteArrayToFile(catalog.resolve("1/clip.mp4").toFile(), new byte[3000]);
        Files.writeString(catalog.resolve("TF"), "first");
        Files.writeString(peerDir.resolve("stale.png"), "stale");
        adSyncExecutor.execute(deviceId, catalog, Long.MAX_VALUE);

        // The stale file vanishing is awaited first; the other files are checked right after it
        // without waiting.
        await().atMost(Duration.ofSeconds(10)).until(() -> !Files.exists(peerDir.resolve("stale.png")));
        assertThat(peerDir.resolve("playlist.ini")).hasContent("[1]");
        assertThat(Files.size(peerDir.resolve("1/clip.mp4"))).isEqualTo(3000);
        assertThat(peerDir.resolve("TF")).hasContent("first");

        // Only playlist.ini and TF change while the clip stays as sent, and the checks follow
        // execute with no wait.
        Files.writeString(catalog.resolve("playlist.ini"), "[1]\n[2]\n");
        Files.writeString(catalog.resolve("TF"), "second");
        adSyncExecutor.execute(deviceId, catalog, Long.MAX_VALUE);
        assertThat(peerDir.resolve("playlist.ini")).hasContent("[1]\n[2]");
        assertThat(peerDir.resolve("TF")).hasContent("second");
        // false is expected once the second run has copied both changes to the peer.
        assertThat(adSyncExecutor.isHasDiff(deviceId, catalog)).isFalse();
        channel.dispose();
    }

    /**
     * Combines the player's private key with the server's public key, decoded from Base64 X.509,
     * and uses the raw shared secret directly as the AES key. For secp256r1 that secret is 32
     * bytes, which makes an AES-256 key.
     */
    private static SecretKeySpec sharedSecret(KeyPair player, String serverKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(player.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverKey))), true);
        return new SecretKeySpec(agreement.generateSecret(), "AES");
    }
}
