/*
 * Static helpers for an ECDH plus AES-GCM scheme. A peer's Base64 EC public key is parsed and
 * combined with a local private key into an AES key, and that key decrypts GCM ciphertext with an
 * IV decoded from Base64. A separate helper renders an RSA public key in SSH wire format. All
 * algorithms come from the provider registered as "BC", which must be installed first.
 */
package su.obvaza.ads.common.encription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class CeKeyUtils {
    
    public static SecretKey generateSharedSecret(final PrivateKey privateKey, final PublicKey publicKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "BC");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
    
            byte[] sharedSecret = keyAgreement.generateSecret();

            // The raw agreement bytes become the AES key directly, so key size equals secret size;
            // for example, 32 bytes from a P-256 curve gives AES-256.
            return new SecretKeySpec(sharedSecret, 0, sharedSecret.length, "AES");
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException ex) {
            throw new GenerateKeyException("Can not generate key. Check algorithm name", ex);
        }
    }

    public static PublicKey getPublicKeyFromBase64(final String base64PublicKey) {
        try {
            // Input is Base64 of an X.509 SubjectPublicKeyInfo encoding; malformed Base64 throws
            // IllegalArgumentException, which is not wrapped.
            byte[] keyBytes = Base64.getDecoder().decode(base64PublicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
            
            return keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            throw new GenerateKeyException("Can not generate key. Check algorithm name", ex);
        }
    }

    @SneakyThrows
    public static String decrypt(final byte[] encryptedText, final SecretKey secretKey, final IvParameterSpec iv) {
        // NoSuchProviderException is not in the catch list, so @SneakyThrows rethrows it
        // unchecked.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // A GCM tag mismatch throws AEADBadTagException, a BadPaddingException, so this
            // overload logs it and returns null.
            byte[] decryptedBytes = cipher.doFinal(encryptedText);

            return new String(decryptedBytes, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            log.error("", e);
        }

        return null;
    }

    @SneakyThrows
    public static byte[] decrypt(final byte[] encryptedText, final SecretKey secretKey, final GCMParameterSpec iv) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        
        return cipher.doFinal(encryptedText);
    }

    public static IvParameterSpec createVector(final String base64text) {
        // Decodes the Base64 IV bytes as they are; their length is not checked here.
        return new IvParameterSpec(Base64.getDecoder().decode(base64text));
    }

    public static byte[] pkcs8PublicKeyToSshFormat(final PublicKey publicKey) {
        try {
            // The key is re-parsed from its X.509 encoding through an RSA key factory to reach the
            // exponent and modulus; parse failures return an empty array.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey.getEncoded());
            KeyFactory kf;
            kf = KeyFactory.getInstance("RSA", "BC");

            RSAPublicKey rsaPublicKey = (RSAPublicKey) kf.generatePublic(spec);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            // The output follows the SSH public key wire layout: string "ssh-rsa", then mpint e,
            // then mpint n, each length-prefixed. The bytes are not Base64-encoded.
            byte[] name = "ssh-rsa".getBytes("UTF-8");
            write(name, buf);
            // BigInteger.toByteArray is two's complement and adds a leading zero byte when the top
            // bit is set, which matches the mpint rule for positive numbers.
            write(rsaPublicKey.getPublicExponent().toByteArray(), buf);
            write(rsaPublicKey.getModulus().toByteArray(), buf);

            return buf.toByteArray();
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException e) {
            log.error("", e);
        }

        return new byte[0];
    }

    private static void write(final byte[] data, final OutputStream os) throws IOException {
        // Writes the length as four big-endian bytes before the data; for example, 7 for "ssh-rsa"
        // gives 00 00 00 07.
        for (int shift = 24; shift >= 0; shift -= 8) {
            os.write((data.length >>> shift) & 0xFF);
        }

        os.write(data);
    }
}
