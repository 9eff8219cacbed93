/*
 * Store holding one private key, plus secret keys that are saved, fetched and deleted by alias.
 */
package su.obvaza.ads.common.encription;

import java.security.PrivateKey;

import javax.crypto.SecretKey;

public interface KeyStorage {
    
    PrivateKey getPrivateKey();

    void saveSecretKey(final String alias, final SecretKey secretKey);

    SecretKey getSecretKeyByAlias(final String alias);

    void deleteKey(final String alias);
}
