package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.rsocket.server.LocalRSocketServerPort;

/**
 * Players register and connect by AD_SYNC only with a licence; the licence stand-in refuses every licence.
 */
class RegistrationTest extends ApplicationTest {

    @LocalRSocketServerPort
    private int rsocketPort;

    @TempDir
    java.nio.file.Path peerDir;

    @Test
    void refusesToRegisterAPlayerWithoutALicence() {
        Session player = new Session();
        // The key and the name travel in the X-KEY and X-NAME headers of a PUT with no body.
        Answer answer = player.send(HttpRequest.newBuilder(player.uri("/devices/registration?type=DESKTOP"))
                .header("X-KEY", "key").header("X-NAME", "player").PUT(HttpRequest.BodyPublishers.noBody()).build());

        assertThat(answer.status()).isEqualTo(400);
        assertThat(answer.json().path("code").asText()).isEqualTo("LICENCE_INVALID");
    }

    @Test
    void refusesAnRSocketConnectionOfAnUnknownDeviceAndOfAKnownOneOverTheLimit() {
        // An id that no device has is refused as not registered.
        assertThatThrownBy(() -> channelInit(UUID.randomUUID().toString())).hasMessageContaining("NOT_REGISTERED");

        Session admin = signIn("admin");
        String device = createDevice(admin, "Плеер " + UUID.randomUUID(), null);
        // A device the admin created is known, so its refusal comes from the limit instead.
        assertThatThrownBy(() -> channelInit(device)).hasMessageContaining("LIMIT_REACHED");
    }

    /**
     * A refusal surfaces from block as an exception whose message carries the code; the wait is
     * bounded to 10 seconds.
     */
    private byte[] channelInit(String deviceId) {
        return new AdSyncPeer(peerDir).connect(deviceId, rsocketPort).route("channel.init").retrieveMono(byte[].class)
                .block(Duration.ofSeconds(10));
    }
}
