/*
 * Spring component that turns the configured root directory into per-device SyncCatalog instances
 * and lists the device ids already present under it.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@NoArgsConstructor
@AllArgsConstructor
public class SyncCatalogResolver {

    /**
     * The default shared/rootDir is a relative path, so it is resolved against the process working
     * directory.
     */
    @Value("${shared.rootDir:shared/rootDir}")
    private String rootDir;

    public SyncCatalog createOrOpenForDevice(String deviceId) {
        return SyncCatalog.createOrOpen(rootDir, deviceId);
    }

    /**
     * Every entry name directly under the root counts as a device id, plain files included. An
     * absent root gives an empty set.
     */
    public Set<String> scanDeviceIds() {
        if (Path.of(rootDir).toFile().exists()) {
            return Arrays.stream(Path.of(rootDir).toFile().listFiles()).parallel()
                    .map(File::getName)
                    .collect(Collectors.toUnmodifiableSet());
        }

        return Set.of();
    }

}
