/*
 * Admits devices over RSocket, limits them to licence seat counts and keeps one authenticated
 * connection per device id for other services to reach. The setup payload carries the device id,
 * which checkLicence admits or rejects. The connection is then held as pending until the device
 * calls channel.init for a challenge and channel.verify with its proof. A passing proof makes it
 * the device's active session and closes any older one. Seats are taken in the known sets and
 * freed only by disposeChannel, not when a connection closes.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import io.vavr.control.Either;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.annotation.ConnectMapping;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;

import su.obvaza.ads.common.exception.BusinessError;
import su.obvaza.ads.common.licence.LicenceResolver;
import su.obvaza.ads.common.licence.License;
import su.obvaza.ads.sharecontent.persistance.entity.DeviceConfig;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;

@Slf4j
@Controller
@RequiredArgsConstructor
public class CommunicationController {
    private final SecurityService securityService;
    private final DeviceConfigRepository deviceConfigRepository;
    private final LicenceResolver licenceResolver;

    /**
     * Pending handshakes, from connect until verify removes the entry or the connection closes;
     * init and verify find the device id only through this map.
     */
    private final Map<RSocketRequester, String> requesterToDeviceId = new ConcurrentHashMap<>();
    /**
     * The one verified connection per device id, read by getCommunicationChannel and
     * disposeChannel.
     */
    private final Map<String, RSocketRequester> activeSessions = new ConcurrentHashMap<>();

    /**
     * Device ids holding a desktop or an android seat; their sizes are compared with the licence
     * caps in checkLicence.
     */
    private final Set<String> desktopKnown = ConcurrentHashMap.newKeySet();
    private final Set<String> androidKnown = ConcurrentHashMap.newKeySet();
    private final Lock instanceLock = new ReentrantLock();

    @PostConstruct
    public void setupReactorHooks() {
        // A global Reactor hook: errors signalled after a subscriber is gone, as happens once a
        // connection is disposed, are logged at debug instead of being reported as dropped.
        Hooks.onErrorDropped(throwable -> {
            log.debug("Connection was disposed, ignoring error.", throwable);
        });
    }

    @ConnectMapping
    public Mono<Void> connect(RSocketRequester requester, @Payload byte[] deviceIdPayload) {
        // The setup payload is the device id as UTF-8 bytes.
        final String deviceId = new String(deviceIdPayload, StandardCharsets.UTF_8);

        final Either<BusinessError, Void> error = checkLicence(deviceId);
        if (error.isLeft()) {
            // Failing the connect Mono rejects the connection setup with the BusinessError.
            return Mono.error(error.getLeft());
        }

        requesterToDeviceId.put(requester, deviceId);
        // The onClose chain runs only once subscribed; the two-argument remove drops the active
        // entry only if it is still this requester, so a replaced session closing late leaves the
        // newer session in place.
        requester.rsocket().onClose()
                .doFinally(signalType -> {
                    requesterToDeviceId.remove(requester);
                    activeSessions.remove(deviceId, requester);
                })
                .subscribe();

        return Mono.empty();
    }

    @MessageExceptionHandler(BusinessError.class)
    public Mono<Void> handleBusinessError(BusinessError error) {
        return Mono.error(error);
    }

    @MessageMapping("channel.init")
    public Mono<byte[]> init(RSocketRequester requester) {
        // The challenge is stored under the device id that connect mapped to this requester.
        String nonce = securityService.generateChallenge(requesterToDeviceId.get(requester));
        return Mono.just(nonce.getBytes(StandardCharsets.UTF_8));
    }

    @MessageMapping("channel.verify")
    public Mono<byte[]> verify(RSocketRequester requester, @Payload byte[] proof) {
        // Removing the mapping allows one verify per connection; after it, a further init or
        // verify on this requester finds no device id.
        final String deviceId = requesterToDeviceId.remove(requester);
        boolean authResult = securityService.verifyChallenge(deviceId, proof);
        if (authResult) {
            // the session this device held so far ends only once the new one has passed the challenge
            final RSocketRequester oldRequester = activeSessions.put(deviceId, requester);
            // Closes the previous connection of the same device only after the new one has passed,
            // and never the requester that was just stored.
            if (oldRequester != null && oldRequester != requester) {
                oldRequester.rsocket().dispose();
            }
            // One-byte reply: 1 means verified, 0 means rejected.
            return Mono.just(new byte[] { 1 });
        } else {
            return Mono.just(new byte[] { 0 });
        }
    }

    public CommunicationChannel getCommunicationChannel(final String deviceId) {
        final RSocketRequester requester = activeSessions.get(deviceId);
        if (requester == null) {
            log.debug("Channel {} doesn't active", deviceId);
            // Returns null when the device has no verified session.
            return null;
        }
        return new CommunicationChannel(requester);
    }

    public void disposeChannel(final String deviceId) {
        final RSocketRequester requester = activeSessions.get(deviceId);
        if (requester != null) {
            // Disposing fires the onClose cleanup in connect, which clears both maps for this
            // requester.
            requester.rsocket().dispose();
        }
        // Frees the device's seat so another device can be admitted.
        desktopKnown.remove(deviceId);
        androidKnown.remove(deviceId);
    }

    public Either<BusinessError, Void> checkLicence(final String deviceId) {
        // A device already holding a seat passes without a lookup, so reconnecting does not take a
        // second seat.
        if (desktopKnown.contains(deviceId) || androidKnown.contains(deviceId)) {
            return Either.right(null);
        }

        final Optional<DeviceConfig> deviceConfigOpt = deviceConfigRepository.findById(deviceId);
        if (deviceConfigOpt.isEmpty()) {
            return Either.left(new BusinessError("NOT_REGISTERED", "NOT_REGISTERED"));
        }

        final DeviceConfig deviceConfig = deviceConfigOpt.get();
        final License licence = licenceResolver.getLicence();
        try {
            // The lock keeps the size check and the add together, so two new devices admitted at
            // once cannot both take the last free seat. Example: maxDesktopPlayers 2 with two
            // desktop ids held, a third desktop device gets LIMIT_REACHED.
            instanceLock.lock();

            if ("desktop".equalsIgnoreCase(deviceConfig.getDeviceType())
                    && desktopKnown.size() < licence.getMaxDesktopPlayers()) {
                desktopKnown.add(deviceId);
            } else if ("android".equalsIgnoreCase(deviceConfig.getDeviceType())
                    && androidKnown.size() < licence.getMaxAndroidPlayers()) {
                androidKnown.add(deviceId);
            } else {
                // Also reached for any device type other than desktop or android, compared
                // case-insensitively.
                return Either.left(new BusinessError("LIMIT_REACHED", "LIMIT_REACHED"));
            }
        } finally {
            instanceLock.unlock();
        }

        return Either.right(null);
    }
}
