/*
 * Keeps the parsed licence file in a single-entry Guava cache and serves it from there. The cache
 * loader reads the file's bytes, wraps them with the file name in a LicenseFile and passes them to
 * LicenseUnmarshaller. getLicence reads the cached entry and asks for a reload when the status
 * isn't GOOD.
 */
package su.obvaza.ads.common.licence;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class LicenceResolver {
    private static final String LICENCE_KEY = "licence";

    /**
     * Holds one entry under LICENCE_KEY; an entry older than an hour is reloaded on its next
     * access, so a replaced file is picked up without a restart.
     */
    private final LoadingCache<String, License> licenseCache;

    public License getLicence() {
        try {
            final var licence = licenseCache.get(LICENCE_KEY);
            // An invalid licence is reloaded from the file in the background
            if (licence.getStatus() != License.Status.GOOD) {
                licenseCache.refresh(LICENCE_KEY);
            }
            // Returns the value read before the refresh, so a reloaded licence is only seen on a
            // later call.
            return licence;
        } catch (ExecutionException ex) {
            return License.builder()
                    .product("ADS")
                    .status(License.Status.NOT_FOUND)
                    .build();
        }
    }

    public LicenceResolver(final LicenseUnmarshaller licenseUnmarshaller,
                           final Path pathToLiFile) {
        licenseCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(1L, TimeUnit.HOURS)
                .build(new CacheLoader<>() {
                    @Override
                    public License load(String key) throws Exception {
                        try {
                            final var licenceBody = FileUtils.readFileToByteArray(pathToLiFile.toFile());
                            final var licenceFile = new LicenseFile(pathToLiFile.getFileName().toString(), licenceBody);
                            return licenseUnmarshaller.unmarshalling(licenceFile);
                        } catch (IOException ex) {
                            return License.builder()
                                    .fileName(pathToLiFile.toAbsolutePath().toString())
                                    .product("ADS")
                                    .status(License.Status.NOT_FOUND)
                                    .build();
                        }
                    }
                });
    }
}
