/*
 * Describes one pending device connection, each created with a fresh RSA key pair, a fixed
 * transfer type and a random key token; ConnectionTaskProcessor consumes it.
 */
package su.obvaza.ads.sharecontent.service.task.executor.processor.connection;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import su.obvaza.ads.common.encription.CeKeyUtils;
import su.obvaza.ads.sharecontent.service.task.DeferredTask;

public record DeviceConnectionTask(
    String deviceId,
    String privateAccessPem,
    String publicAccessPem,
    String type,
    String keyToken) implements DeferredTask {
    /**
     * Needs the "BC" security provider to be registered; if the provider or RSA is unavailable,
     * create throws IllegalStateException. The private key is the base64 of its standard encoding,
     * and the public key is converted to SSH form before base64.
     */
    public static DeviceConnectionTask create(final String deviceId) {
        try {
            final KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", "BC");
            keyGenerator.initialize(2048);

            final KeyPair keyPair = keyGenerator.generateKeyPair();

            final String privateAccessPem =
                DatatypeConverter.printBase64Binary(keyPair.getPrivate().getEncoded());

            final String publicAccessPem =
                DatatypeConverter.printBase64Binary(CeKeyUtils.pkcs8PublicKeyToSshFormat(keyPair.getPublic()));

            return new DeviceConnectionTask(deviceId, privateAccessPem, publicAccessPem, "file-rsync", UUID.randomUUID().toString());

        } catch (final NoSuchAlgorithmException | NoSuchProviderException ex) {
            throw new IllegalStateException("Algorithm does not exist", ex);
        }
    }
}
