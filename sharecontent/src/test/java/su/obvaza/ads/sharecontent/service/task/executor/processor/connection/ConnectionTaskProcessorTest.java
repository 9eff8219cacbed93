/*
 * Tests the connection task processor against a local HTTP server that plays the device's
 * /v1/command/connect endpoint. Each test sets up an answer with device(), runs execute on the
 * same task for device d1 and reads the error from the last published event. A true result means
 * the task is finished, here always with an error event. False means it is left to run again. The
 * mocked config provider returns each default it is given, and the mocked repository returns a
 * config that points at the server.
 */
package su.obvaza.ads.sharecontent.service.task.executor.processor.connection;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import su.obvaza.ads.common.config.ConfigProvider;
import su.obvaza.ads.common.encription.KeyStorage;
import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;

class ConnectionTaskProcessorTest {

    static {
        // ecKeyPair asks for the "BC" provider by name, and getInstance throws
        // NoSuchProviderException unless the provider is registered first.
        Security.addProvider(new BouncyCastleProvider());
    }

    private final ConfigProvider configProvider = mock(ConfigProvider.class);
    private final KeyStorage keyStorage = mock(KeyStorage.class);
    private final EventPublisher eventPublisher = mock(EventPublisher.class);
    private final DeviceConfigRepository deviceConfigRepository = mock(DeviceConfigRepository.class);
    /**
     * JUnit makes a new instance for each test by default, so each test gets fresh mocks and a
     * fresh processor.
     */
    private final ConnectionTaskProcessor processor = new ConnectionTaskProcessor(configProvider, keyStorage, eventPublisher, deviceConfigRepository);
    /**
     * Every server that device() starts is collected here so stop can shut each one down after the
     * test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @AfterEach
    void stop() {
        servers.forEach(server -> server.stop(0));
    }

    @Test
    void rejectsAnAnswerWithoutItsKeyHeaders() throws Exception {
        // The answer has status 200 but neither of the headers X-PK and X-IV that the next test
        // supplies.
        device(200, new String[0], "{}");
        assertThat(processor.execute(task())).isTrue();
        assertThat(error()).isEqualTo("Нарушение API. Пропущен обязательный заголовок");
    }

    @Test
    void rejectsABodyThatTheSharedKeyDoesNotOpen() throws Exception {
        // Our private key and the device's public key come from two unrelated pairs. The body is
        // plain text, not encrypted, so opening it with the derived key has to fail.
        KeyPair ours = ecKeyPair();
        when(keyStorage.getPrivateKey()).thenReturn(ours.getPrivate());
        String theirs = Base64.getEncoder().encodeToString(ecKeyPair().getPublic().getEncoded());
        device(200, new String[]{"X-PK", theirs, "X-IV", Base64.getEncoder().encodeToString(new byte[12])}, "not encrypted");

        assertThat(processor.execute(task())).isTrue();
        assertThat(error()).isEqualTo("Не удалось согласовать ключи");
        // A failed key agreement must store no secret key.
        verify(keyStorage, never()).saveSecretKey(anyString(), any());
    }

    @Test
    void takesTheReasonOfARefusal() throws Exception {
        // The reason field of a refusal body becomes the error message word for word.
        device(400, new String[0], "{\"reason\":\"busy with another server\"}");
        assertThat(processor.execute(task())).isTrue();
        assertThat(error()).isEqualTo("busy with another server");
    }

    @Test
    void rejectsOnAnyRefusal() throws Exception {
        // Status 409 is handled like 400 in the test above: the reason is taken as the error.
        device(409, new String[0], "{\"reason\":\"connected to another server\"}");
        assertThat(processor.execute(task())).isTrue();
        assertThat(error()).isEqualTo("connected to another server");
    }

    @Test
    void leavesTheTaskForLaterWhenTheDeviceDropsTheConnection() throws Exception {
        // A raw socket on loopback with a free port (0) and a backlog of 50. Each accepted
        // connection is closed with SO_LINGER set to 0, which sends a reset instead of a normal
        // close, so the client sees the connection dropped.
        try (ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread.ofVirtual().start(() -> {
                // Closing the socket at the end of the try block makes accept throw, and the loop
                // then sees isClosed and ends.
                while (!device.isClosed()) {
                    try (Socket socket = device.accept()) {
                        socket.setSoLinger(true, 0);
                    } catch (IOException ignored) {
                        // the test ends
                    }
                }
            });
            // device() is still needed to stub the repository and the config provider. The next
            // line redirects the config it returns.
            device(200, new String[0], "");
            // findById returns the same DeviceConfig instance on every call, so changing its host
            // here moves the processor's request to the resetting socket.
            deviceConfigRepository.findById("d1").orElseThrow().setHost("127.0.0.1:" + device.getLocalPort());
            assertThat(processor.execute(task())).isFalse();
        }
    }

    @Test
    void leavesTheTaskForLaterOnAServerErrorOrAMissingDevice() throws Exception {
        device(503, new String[0], "");
        assertThat(processor.execute(task())).isFalse();

        // Stubbing findById again overrides the config set by device(). A missing device then
        // finishes the task with an error instead of leaving it.
        when(deviceConfigRepository.findById("d1")).thenReturn(Optional.empty());
        assertThat(processor.execute(task())).isTrue();
        assertThat(error()).isEqualTo("Не найдена конфигурация устройства");
    }

    /**
     * The headers come as flat name, value pairs, so the array must have an even length. An empty
     * body is sent with length -1, which tells HttpServer the response has no body.
     */
    private void device(int status, String[] headers, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/command/connect", exchange -> {
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        DeviceConfig config = new DeviceConfig();
        config.setDeviceId("d1");
        config.setHost("127.0.0.1:" + server.getAddress().getPort());
        when(deviceConfigRepository.findById("d1")).thenReturn(Optional.of(config));
        // Each property read answers with its second argument, the default the caller passes.
        when(configProvider.getProperty(anyString(), any())).thenAnswer(call -> call.getArgument(1));
    }

    private static DeviceConnectionTask task() {
        return new DeviceConnectionTask("d1", "private", "public", "file-rsync", "token");
    }

    private String error() {
        ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
        // getValue gives the last captured event, and the cast expects it to be a
        // DeviceConnectionError; any other event type throws ClassCastException.
        verify(eventPublisher, org.mockito.Mockito.atLeastOnce()).publish(event.capture());
        return ((ConnectionTaskProcessor.DeviceConnectionError) event.getValue()).getMessage();
    }

    private static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }
}
