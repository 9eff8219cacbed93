/*
 * Tests the smart placement download rules against a local HTTP server that replays a queue of
 * prepared answers, and also SpRetryAfter, SpSecretMasker and SpMediaType. Each request to /file
 * polls the next Answer, so the queue decides the status, Retry-After and body of each attempt. An
 * emptied queue then shows how many requests were made.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.imageio.ImageIO;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType;
import su.obvaza.ads.smartplacement.service.SpMediaType;

class SpHttpRulesTest {

    private record Answer(int status, String retryAfter, byte[] body) {
    }

    private final Queue<Answer> answers = new ArrayDeque<>();
    private final HttpServer server = start();
    /**
     * The 100 and the 3 agree with the body limit and the attempt count in the messages expected
     * below.
     */
    private final SpFileDownloader downloader = new SpFileDownloader(new OkHttpClient(), 100L, 3, 1L, 2.0, 1000L);
    /**
     * Field initializers run in the order they are declared, so the server is started before this
     * line reads its port.
     */
    private final String url = "http://127.0.0.1:%s/file".formatted(server.getAddress().getPort());

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void downloadRetriesServerErrorsAndTooManyRequests() {
        // A 503 and a 429 with Retry-After 0 must both be retried, and the third answer gives the
        // content; the empty queue proves exactly three requests.
        answers.add(new Answer(503, null, new byte[0]));
        answers.add(new Answer(429, "0", new byte[0]));
        answers.add(new Answer(200, null, "content".getBytes(StandardCharsets.UTF_8)));

        assertThat(downloader.download(url).get().content()).asString(StandardCharsets.UTF_8).isEqualTo("content");
        assertThat(answers).isEmpty();

        // Three 500s use up all three attempts, and the message reports the last status and the
        // attempt count.
        answers.add(new Answer(500, null, new byte[0]));
        answers.add(new Answer(500, null, new byte[0]));
        answers.add(new Answer(500, null, new byte[0]));
        assertThat(downloader.download(url).getLeft()).isEqualTo("Response code is 500 (failed after 3 attempt(s))");
    }

    @Test
    void downloadGivesUpOnAClientErrorALongWaitOrABodyOverTheLimit() {
        answers.add(new Answer(404, null, new byte[0]));
        // This 200 must stay unread because a 404 is not retried; the queue is cleared so the next
        // case starts empty.
        answers.add(new Answer(200, null, new byte[0]));
        assertThat(downloader.download(url).getLeft()).isEqualTo("Response code is 404");
        answers.clear();

        // 3600 seconds is 3,600,000 ms. The download gives up rather than waiting and reports the
        // wait in milliseconds.
        answers.add(new Answer(429, "3600", new byte[0]));
        assertThat(downloader.download(url).getLeft()).contains("asked to wait 3600000 ms");

        // 101 bytes is one more than the limit of 100.
        answers.add(new Answer(200, null, new byte[101]));
        assertThat(downloader.download(url).getLeft()).isEqualTo("Content length 101 exceeds limit 100");
        assertThat(answers).isEmpty();
    }

    @Test
    void retryAfterIsSecondsOrADate() {
        Instant now = Instant.parse("2026-12-10T10:00:00Z");
        assertThat(SpRetryAfter.of(Headers.of("Retry-After", "120"), now)).isEqualTo(Duration.ofSeconds(120));
        // 10:01:30 minus the fixed now of 10:00:00 is 90 seconds. A date already past gives ZERO,
        // not a negative duration.
        assertThat(SpRetryAfter.of(Headers.of("Retry-After", "Thu, 10 Dec 2026 10:01:30 GMT"), now)).isEqualTo(Duration.ofSeconds(90));
        assertThat(SpRetryAfter.of(Headers.of("Retry-After", "Thu, 10 Dec 2026 09:00:00 GMT"), now)).isEqualTo(Duration.ZERO);
        // A value that is neither a number nor a date gives null, the same as a missing header.
        assertThat(SpRetryAfter.of(Headers.of("Retry-After", "soon"), now)).isNull();
        assertThat(SpRetryAfter.of(Headers.of(), now)).isNull();
    }

    @Test
    void masksThePartnerAndThePlacement() {
        assertThat(new SpSecretMasker("p-1", "pl-9").mask("v2/partners/p-1/publicDisplayPlacements/pl-9/impressions"))
                .isEqualTo("v2/partners/***/publicDisplayPlacements/***/impressions");
        // Blank partner and placement values mask nothing.
        assertThat(new SpSecretMasker("", " ").mask("v2/partners/x")).isEqualTo("v2/partners/x");
    }

    @Test
    void mediaTypeChecksTheDeclaredTypeAndTheSignature() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes a real 2 by 2 PNG, so the bytes carry a genuine PNG signature.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);

        assertThat(SpMediaType.mismatch(AdsFileType.IMAGE, new SpDownloadedFile(png.toByteArray(), "image/png"))).isEmpty();
        // With no declared type, the signature alone decides the type.
        assertThat(SpMediaType.mismatch(AdsFileType.IMAGE, new SpDownloadedFile(png.toByteArray(), null))).isEmpty();
        // The declared type suits VIDEO, but the bytes are a PNG, so the message names the
        // signature's type.
        assertThat(SpMediaType.mismatch(AdsFileType.VIDEO, new SpDownloadedFile(png.toByteArray(), "video/mp4"))).get().asString()
                .startsWith("Content signature image/png");
        // On an Optional, contains checks for this exact message, not for a substring.
        assertThat(SpMediaType.mismatch(AdsFileType.IMAGE, new SpDownloadedFile("text".getBytes(StandardCharsets.UTF_8), "text/plain")))
                .contains("Content type text/plain is not image/");
    }

    private HttpServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/file", exchange -> {
                Answer answer = answers.poll();
                if (answer.retryAfter() != null) {
                    exchange.getResponseHeaders().set("Retry-After", answer.retryAfter());
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // -1 tells HttpServer the response has no body; the empty array written next sends
                // nothing.
                exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
                exchange.getResponseBody().write(answer.body());
                exchange.close();
            });
            http.start();
            return http;
        } catch (IOException ex) {
            // The implicit constructor declares no checked exception, so an initializer that calls
            // this method can throw only an unchecked one.
            throw new UncheckedIOException(ex);
        }
    }
}
