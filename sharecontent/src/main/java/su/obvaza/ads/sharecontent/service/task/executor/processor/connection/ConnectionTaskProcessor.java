/*
 * Connects the server to a device for a DeviceConnectionTask. It looks up the device's stored
 * host, POSTs a connect request with this machine's reachable address, keys and a token, then
 * derives a secret from the device's returned public key and decrypts the reply to read the
 * device's catalog. On success the secret is stored under the device id and a NewDeviceConnected
 * event is published. Failures that waiting cannot cure publish a DeviceConnectionError. execute
 * returns true when the task ends either way and false on the paths logged as postponed, such as
 * socket failures and 5xx responses.
 */
package su.obvaza.ads.sharecontent.service.task.executor.processor.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.SecretKey;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import su.obvaza.ads.common.config.ConfigProvider;
import su.obvaza.ads.common.encription.CeKeyUtils;
import su.obvaza.ads.common.encription.KeyStorage;
import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.types.HostAddress;
import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;
import su.obvaza.ads.sharecontent.service.task.executor.TaskProcessor;

/**
 * Settings are read from ConfigProvider and a new HTTP client is built on every call, so no state
 * is kept between tasks apart from the injected collaborators.
 */
@Slf4j
@RequiredArgsConstructor
public class ConnectionTaskProcessor implements TaskProcessor<DeviceConnectionTask> {

    private final ConfigProvider         configProvider;
    private final KeyStorage             keyStorage;
    private final EventPublisher         eventPublisher;
    private final DeviceConfigRepository deviceConfigRepository;

    @Override
    public Class<DeviceConnectionTask> type() {
        return DeviceConnectionTask.class;
    }

    @Override
    public boolean execute(final DeviceConnectionTask task) {
        try {
            // Waiting will not create a missing config, so this case ends the task with an error
            // event instead of returning false.
            final Optional<DeviceConfig> deviceConfigOpt = deviceConfigRepository.findById(task.deviceId());

            if (deviceConfigOpt.isEmpty()) {
                log.error("Config for device id {} not found", task.deviceId());
                eventPublisher.publish(new DeviceConnectionError(task.deviceId(), "Не найдена конфигурация устройства"));
                return true;
            }
            final DeviceConfig deviceConfig = deviceConfigOpt.get();

            // Building the body already opens a TCP connection to the device to learn the local
            // address, so an unreachable device fails here with an IOException and the task is
            // postponed.
            final RequestBody requestBody = buildRequestBody(task, deviceConfig);
            // RestTemplate's default error handler throws for 4xx and 5xx, so the else branch
            // below only sees other non-2xx codes.
            final ResponseEntity<byte[]> response = executeRequest(normalizeAddress(deviceConfig.getHost()), requestBody);

            if (response.getStatusCode().is2xxSuccessful()) {
                // The device returns its public key in X-PK and the IV in X-IV, and the body is
                // ciphertext rather than plain JSON.
                final String publicKeyBas64 = response.getHeaders().getFirst("X-PK");
                final String IV = response.getHeaders().getFirst("X-IV");

                if (StringUtils.isEmpty(publicKeyBas64) || StringUtils.isEmpty(IV)) {
                    log.info("One of the required headers is missing. Rejecting the task for {} because the API is broken",
                        deviceConfig.getHost());
                    // broken api
                    eventPublisher.publish(new DeviceConnectionError(
                        task.deviceId(),
                        "Нарушение API. Пропущен обязательный заголовок"));

                    return true;
                }

                // The secret comes from the server's stored private key and the device's public
                // key, and the same secret is stored for this device at the end.
                final PublicKey publicKey = CeKeyUtils.getPublicKeyFromBase64(publicKeyBas64);

                final PrivateKey privateKey = keyStorage.getPrivateKey();
                final SecretKey secretKey = CeKeyUtils.generateSharedSecret(privateKey, publicKey);

                final String jsonFromBody = CeKeyUtils.decrypt(response.getBody(), secretKey, CeKeyUtils.createVector(IV));

                // A null result from decrypt is treated as a key mismatch and ends the task with
                // an error instead of postponing it.
                if (jsonFromBody == null) {
                    log.info("Rejecting task for {} because shared key did not match response body", deviceConfig.getHost());
                    eventPublisher.publish(new DeviceConnectionError(
                        task.deviceId(),
                        "Не удалось согласовать ключи"));

                    return true;
                }

                // Unknown properties are ignored, so only catalog is read from the decrypted JSON.
                // Malformed JSON throws JsonProcessingException, which is caught below as an API
                // violation.
                final ResponseBody responseBody = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(jsonFromBody, ResponseBody.class);

                // The key is saved only after the body has been decrypted and parsed, so a failed
                // handshake stores no key for the device.
                keyStorage.saveSecretKey(deviceConfig.getDeviceId(), secretKey);

                // The eight-argument constructor is used here, so protocol keeps its default
                // RSYNC, and the request's keyToken becomes the event's accessToken.
                eventPublisher.publish(new NewDeviceConnected(
                    requestBody.server(),
                    requestBody.type(),
                    task.deviceId(),
                    requestBody.serverKey(),
                    task.privateAccessPem(),
                    task.publicAccessPem(),
                    responseBody.catalog(),
                    requestBody.keyToken()));
                return true;
            } else {
                log.info("Service returned error {}. Postponing task for {}", response.getStatusCode().value(), deviceConfig.getHost());
                return false;
            }
        } catch (JsonProcessingException ex) {
            log.info("Rejecting task for {} because the response body is not valid JSON", task.deviceId());
            eventPublisher.publish(new DeviceConnectionError(task.deviceId(), "Нарушение API. Некорректный ответ устройства"));
            return true;
        } catch (IOException | ResourceAccessException ex) { //socket
            log.trace("Service not available, postponing connection command for {}", task.deviceId());
            return false;
        } catch (HttpServerErrorException ex) {
            log.trace("The service encountered an error while connecting {}. Postponing the command", task.deviceId());
            log.debug("", ex);

            return false;
        } catch (HttpClientErrorException e) {
            log.info("The service return bad code {}. Message {}", e.getStatusCode(), e.getMessage());

            // The device's own reason text, when present, becomes the error message published for
            // the device.
            final String reason = parseReason(e);
            eventPublisher.publish(new DeviceConnectionError(task.deviceId(), reason));
            return true;
        }
    }

    @Override
    public void reject(final DeviceConnectionTask task) {
        // Withdrawing a task still tells listeners why the connection did not happen.
        eventPublisher.publish(new DeviceConnectionError(task.deviceId(), "Задача была отозвана"));
    }

    /**
     * Expects the host to parse, since get() is called on the result. A host without a port gets
     * sync.service.port, which is 49152 when the property is unset.
     */
    private String normalizeAddress(final String host) {
        final HostAddress hostAddress = HostAddress.fromString(host).get();

        if (hostAddress.getPort() == null) {
            final Integer defaultPort = configProvider.getProperty("sync.service.port", 49152);

            return new HostAddress(hostAddress.getHost(), defaultPort).address();
        }

        return hostAddress.address();
    }

    private ResponseEntity<byte[]> executeRequest(final String address, final RequestBody requestBody) {

        // The endpoint path is configurable and defaults to /v1/command/connect.
        final String path = configProvider.getProperty("endpointRestPath", "/v1/command/connect");
        final HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();

        // Bounds, in milliseconds, the wait for a connection from the client's pool (default 100);
        // the same property bounds the socket connect in getLocalIpAddress.
        httpRequestFactory.setConnectionRequestTimeout(
            configProvider.getProperty("command.connect.device.timeout", 100));

        // The buffering wrapper keeps the response body in memory so it can be read more than
        // once.
        final RestTemplate template = new RestTemplate(new BufferingClientHttpRequestFactory(httpRequestFactory));
        final List<MediaType> acceptableMediaTypes = new ArrayList<>();
        acceptableMediaTypes.add(MediaType.APPLICATION_JSON);

        final HttpHeaders headers = new HttpHeaders();
        headers.setAccept(acceptableMediaTypes);

        final HttpEntity<RequestBody> entity = new HttpEntity<>(requestBody, headers);

        // Plain HTTP is used; confidentiality of the reply rests on the key exchange and body
        // encryption above.
        return template.exchange(
            "http://%s%s".formatted(address, path),
            HttpMethod.POST,
            entity,
            byte[].class);
    }

    public RequestBody buildRequestBody(final DeviceConnectionTask task, final DeviceConfig deviceConfig) throws IOException {
        final String publicServerKey = configProvider.getProperty("publicServerKey", "?????");
        final Integer serverPort = configProvider.getProperty("feedback.udp", 2344);

        final String selfAddress = getLocalIpAddress(normalizeAddress(deviceConfig.getHost())) + ":" + serverPort;

        final String type = task.type();
        final String keyToken = task.keyToken();

        return new RequestBody(selfAddress, type, keyToken, publicServerKey, "ssh-rsa " + task.publicAccessPem());
    }

    /**
     * Connecting to the device makes the OS pick the route, so the socket's local address is the
     * interface the device can reach. The socket closes as soon as the address is read. The input
     * needs a port, so callers pass a normalized address.
     */
    private String getLocalIpAddress(final String address) throws IOException {
        final HostAddress hostAddress = HostAddress.fromString(address).get();

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostAddress.getHost(), hostAddress.getPort()),
                configProvider.getProperty("command.connect.device.timeout", 100));
            final InetAddress localAddress = socket.getLocalAddress();

            return localAddress.getHostAddress();
        }
    }

    /**
     * Returns the "reason" string from a JSON error body. A non-JSON body or a missing key throws
     * JSONException, and the status code text is returned instead.
     */
    private static String parseReason(final HttpClientErrorException badRequest) {
        try {
            return new JSONObject(badRequest.getResponseBodyAsString()).getString("reason");
        } catch (JSONException jex) {
            return badRequest.getStatusCode().toString();
        }
    }

    /**
     * The record component names become the JSON keys when RestTemplate serializes the request
     * body.
     */
    private record RequestBody(String server, String type, String keyToken, String serverKey, String clientKey) {
    }

    private record ResponseBody(String catalog) {
    }

    @Getter
    @EqualsAndHashCode(callSuper = false)
    @ToString
    @AllArgsConstructor
    public static class NewDeviceConnected extends Event {

        private static final long serialVersionUID = -3084724721241067273L;

        private final String serverAddress;
        private final String type;
        private final String deviceId;
        private final String serverPublicKey;
        private final String clientPrivateKey;
        private final String clientPublicKey;
        private final String catalog;
        private final String accessToken;
        /**
         * The only mutable field, so listeners can switch the protocol after the event is built.
         */
        @Setter
        private String protocol = "RSYNC";

        public NewDeviceConnected(final String serverAddress,
                                  final String type,
                                  final String deviceId,
                                  final String serverPublicKey,
                                  final String clientPrivateKey,
                                  final String clientPublicKey,
                                  final String catalog,
                                  final String accessToken) {
            this.serverAddress    = serverAddress;
            this.type             = type;
            this.deviceId         = deviceId;
            this.serverPublicKey  = serverPublicKey;
            this.clientPrivateKey = clientPrivateKey;
            this.clientPublicKey  = clientPublicKey;
            this.catalog          = catalog;
            this.accessToken      = accessToken;
        }

        /**
         * Builds an event that carries only the device id, with blank strings elsewhere and
         * protocol set to AD_SYNC.
         */
        public static NewDeviceConnected adSyncEvent(final String deviceId) {
            return new NewDeviceConnected(
                "",
                "",
                deviceId,
                "",
                "",
                "",
                "",
                "",
                "AD_SYNC");
        }
    }

    /**
     * The message is either one of the fixed texts above or the reason taken from a device's 4xx
     * response.
     */
    @Getter
    @EqualsAndHashCode(callSuper = false)
    @ToString
    @AllArgsConstructor
    public static class DeviceConnectionError extends Event {

        private static final long serialVersionUID = 456511346528168778L;

        private final String deviceId;
        private final String message;

    }

}
