/*
 * Keeps a BouncyCastle BKS key store file that holds one EC key pair under a fixed alias, plus any
 * secret keys that callers save by alias. Construction opens the file or creates it, generates the
 * pair with a self-signed certificate when the alias is absent, and publishes the Base64 public
 * key as a system property. Each mutating method updates the in-memory store and then rewrites the
 * whole file, so memory and file match after a successful call. One password protects both the
 * file and every entry in it.
 */
package su.obvaza.ads.application.secutiry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import su.obvaza.ads.common.encription.KeyStorage;

@Slf4j
public class KeyInitializer implements KeyStorage {

    /**
     * Alias of the single EC key pair entry; whether it is present decides if the constructor
     * generates a new pair.
     */
    private static final String ALIAS = "ecKeyPair";

    private final KeyStore keyStore;
    private final File keyStoreFile;
    private final char[] password;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Checked exceptions are rethrown unchecked through SneakyThrows, so a wrong password or an
     * unreadable file makes construction fail.
     */
    @SneakyThrows
    public KeyInitializer(final String keyStorePath, final String keyStorePassword) {

        this.keyStoreFile = new File(keyStorePath);
        KeyStore keyStore;

        // A missing file gets an empty BKS store written at once, so the file exists even if key
        // generation below fails.
        if (!keyStoreFile.exists()) {
            log.info("Key storage does not exist");
            keyStore = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
            keyStore.load(null, null);

            try (var fos = new FileOutputStream(keyStoreFile)) {
                keyStore.store(fos, keyStorePassword.toCharArray());
            }
            log.info("New key storage created");
        } else {
            keyStore = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
            try (var keyStoreStream = new FileInputStream(keyStorePath)) {
                keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
            }
            log.info("Key storage loaded");
        }

        final byte[] publicKey;
        // The pair is made only when the alias is absent, so later starts reuse the stored key; a
        // certificate chain is attached because a private key entry requires one.
        if (!keyStore.containsAlias(ALIAS)) {
            final KeyPair pair = generateNewEcKeyPair();
            keyStore.setKeyEntry(
                    ALIAS,
                    pair.getPrivate(),
                    keyStorePassword.toCharArray(),
                    new Certificate[]{generateCert(pair)}
            );
            // The whole store is rewritten so the new pair survives a restart.
            try (final var fos = new FileOutputStream(keyStoreFile)) {
                keyStore.store(fos, keyStorePassword.toCharArray());
            }
            publicKey = pair.getPublic().getEncoded();
        } else {
            // For an existing pair, the public key is read back from the stored self-signed
            // certificate.
            publicKey = keyStore.getCertificate(ALIAS).getPublicKey().getEncoded();
        }

        // Publishes the server public key as a Base64 system property
        System.setProperty("publicServerKey", DatatypeConverter.printBase64Binary(publicKey));

        this.keyStore = keyStore;
        // The password is kept as chars for the later getKey, setEntry and store calls.
        this.password = keyStorePassword.toCharArray();
    }

    /**
     * Generates a 256-bit EC pair from the BC provider; a missing provider becomes
     * IllegalStateException instead of a checked exception.
     */
    private static KeyPair generateNewEcKeyPair() throws NoSuchAlgorithmException {
        final KeyPairGenerator keyPairGenerator;

        try {
            keyPairGenerator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
        } catch (NoSuchProviderException e) {
            throw new IllegalStateException("BC provider not available", e);
        }

        keyPairGenerator.initialize(256);

        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Builds a self-signed certificate: subject and issuer are the same name, the serial is the
     * current epoch millis, and validity runs from now for 1000 years. It is signed with
     * SHA256withECDSA using the pair's own private key.
     */
    private static X509Certificate generateCert(KeyPair keyPair) throws CertificateException, OperatorCreationException {
        final long now = System.currentTimeMillis();
        final Date startDate = new Date(now);

        final X500Name dnName = new X500Name("dc=obvaza");
        final BigInteger certSerialNumber = new BigInteger(Long.toString(now));

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.YEAR, 1000);

        final Date endDate = calendar.getTime();

        final ContentSigner contentSigner =
                new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());

        final JcaX509v3CertificateBuilder certBuilder =
                new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());

        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                .getCertificate(certBuilder.build(contentSigner));
    }

    /**
     * Reads the EC private key under ALIAS with the store password; key store failures become
     * IllegalStateException.
     */
    public PrivateKey getPrivateKey() {
        try {
            return (PrivateKey) keyStore.getKey(ALIAS, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new IllegalStateException("Invalid key from storage", ex);
        }
    }

    @Override
    @SneakyThrows
    public void saveSecretKey(String alias, SecretKey secret) {
        // An entry saved under an alias that already exists replaces it, and each save rewrites
        // the whole file. IO errors are sneaky-thrown, while KeyStoreException becomes
        // IllegalStateException.
        final KeyStore.SecretKeyEntry secretKey = new KeyStore.SecretKeyEntry(secret);
        final KeyStore.ProtectionParameter passwordProtection = new KeyStore.PasswordProtection(password);

        try {
            keyStore.setEntry(alias, secretKey, passwordProtection);
            try (final var fos = new FileOutputStream(keyStoreFile)) {
                keyStore.store(fos, password);
            }
        } catch (KeyStoreException ex) {
            throw new IllegalStateException("Problem with key storage", ex);
        }
    }

    @Override
    public SecretKey getSecretKeyByAlias(String alias) {
        final KeyStore.ProtectionParameter passwordProtection = new KeyStore.PasswordProtection(password);

        final KeyStore.SecretKeyEntry secretKey;

        try {
            // The entry is cast to a secret key entry and unwrapped with the store password; key
            // store failures become IllegalStateException.
            secretKey = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, passwordProtection);
            return secretKey.getSecretKey();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException ex) {
            throw new IllegalStateException("Problem with key storage", ex);
        }
    }

    @Override
    @SneakyThrows
    public void deleteKey(String alias) {
        try {
            // Key store failures during deletion or rewrite are logged and swallowed, unlike the
            // save path; IO errors still propagate through SneakyThrows.
            keyStore.deleteEntry(alias);
            try (final var fos = new FileOutputStream(keyStoreFile)) {
                keyStore.store(fos, password);
            }
        } catch (KeyStoreException ex) {
            log.error("Can not delete key {}", alias, ex);
        }
    }
}
