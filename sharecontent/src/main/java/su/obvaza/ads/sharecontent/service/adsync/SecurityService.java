/*
 * Runs the challenge half of device authentication. generateChallenge creates a random code for a
 * device id and remembers it for ten seconds. verifyChallenge takes that code back out and
 * decrypts the device's proof using the secret key stored under the device id and a GCM parameter
 * spec. It passes only when the decrypted text equals the code. A challenge can be checked only
 * once, whatever the outcome.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import su.obvaza.ads.common.encription.CeKeyUtils;
import su.obvaza.ads.common.encription.KeyStorage;

@Service
@RequiredArgsConstructor
public class SecurityService {
    private static final int GCM_TAG_LENGTH = 16;
    private static final byte[] FIXED_IV = new byte[12];
    /**
     * GCMParameterSpec takes the tag length in bits, so 16 bytes becomes 128.
     */
    private static final GCMParameterSpec IV = new GCMParameterSpec(GCM_TAG_LENGTH * 8, FIXED_IV);

    private final KeyStorage keyStorage;
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    private static final RandomGenerator RANDOM = new SecureRandom();
    /**
     * At most 10000 pending challenges, each dropped ten seconds after it was written; a new
     * challenge for the same device replaces the old one and restarts the timer.
     */
    private final Cache<String, String> activeChallenges = CacheBuilder.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build();

    public String generateChallenge(final String deviceId) {
        // Ten letters, each drawn from the 26 lowercase letters.
        final String challenge = IntStream.range(0, 10)
                .mapToObj(i -> String.valueOf(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()))))
                .collect(Collectors.joining());
        activeChallenges.put(deviceId, challenge);
        return challenge;
    }

    public boolean verifyChallenge(final String deviceId, final byte[] encodedResponse) {
        // Removing through the map view takes and deletes in one step, so a wrong proof also
        // consumes the challenge; a missing or expired one fails at once.
        final String expected = activeChallenges.asMap().remove(deviceId);
        if (expected == null) {
            return false;
        }

        final SecretKey key = keyStorage.getSecretKeyByAlias(deviceId);
        final byte[] decodedResponse = CeKeyUtils.decrypt(encodedResponse, key, IV);
        // StringUtils.equals compares the expected challenge with the decrypted text, null-safe on
        // either side.
        return StringUtils.equals(expected, new String(decodedResponse, StandardCharsets.UTF_8));
    }
}
