/*
 * Manages one device's directory under a shared root, holding config, content and tmp
 * subdirectories. createOrOpen builds and validates that layout and must come first. init then
 * writes exchange settings (and, for rsync, a key file) into config/conf.ini.
 * getExchangeProperties reads them back, choosing the class from EXCHANGE/TYPE. The remaining
 * methods return paths, measure the content size, or delete the whole device directory.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

import su.obvaza.ads.common.util.DirectoryProcessingUtility;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class SyncCatalog {

    private static final String CONFIG_DIR_NAME = "config";
    private static final String CONTENT_DIR_NAME = "content";
    private static final String TEMP_DIR_NAME = "tmp";
    private static final String AD_SYNC_PROTOCOL = "AD_SYNC";

    private final Path rootCatalog;

    /**
     * Only missing directories are created, so calling this again for the same id reopens the
     * existing catalog.
     */
    public static SyncCatalog createOrOpen(String rootCatalog, String deviceId) {
        Path rootPath = Path.of(rootCatalog);

        if (!rootPath.toFile().exists()) {
            rootPath.toFile().mkdirs();
        }

        // For example, rootCatalog "shared/rootDir" with deviceId "d1" gives shared/rootDir/d1.
        Path root = Path.of(rootCatalog, deviceId);

        Path basePath = rootPath.toAbsolutePath().normalize();
        Path devicePath = root.toAbsolutePath().normalize();
        // Normalizing resolves "..", so an id like "../x" lands outside the base and is rejected.
        // An empty id resolves to the root itself and fails the equals check. The root already
        // exists at this point, but no device directories are made for a rejected id.
        if (!devicePath.startsWith(basePath) || devicePath.equals(basePath)) {
            throw new IllegalArgumentException("Device catalog is outside of root catalog: " + deviceId);
        }

        File configDir = root.resolve(CONFIG_DIR_NAME).toFile();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        File contentDir = root.resolve(CONTENT_DIR_NAME).toFile();
        if (!contentDir.exists()) {
            contentDir.mkdirs();
        }

        File tmpDir = root.resolve(TEMP_DIR_NAME).toFile();
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        return new SyncCatalog(root);
    }

    /**
     * An IOException is logged and reported as false instead of being thrown, and a key file
     * written before the failure stays on disk.
     */
    public boolean init(InitData initData) {
        try {
            ConfigFile configFile = ConfigFile.resolveInDirectory(rootCatalog.resolve(CONFIG_DIR_NAME));

            // Any type other than exactly "AD_SYNC", null included, takes the rsync branch.
            if (AD_SYNC_PROTOCOL.equals(initData.type())) {
                AdSyncProperties.builder()
                        .contentCatalog(rootCatalog.resolve(CONTENT_DIR_NAME).toString()).build()
                        .writeToConfig(configFile);
            } else {
                Path keyFile = rootCatalog.resolve(CONFIG_DIR_NAME).resolve("key");
                // Owner-only read/write is applied only when the file is new. An existing key file
                // keeps its permissions and just has its text replaced.
                if (!keyFile.toFile().exists()) {
                    Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                }
                Files.writeString(keyFile, initData.keyContent());

                RsyncExchangeProperties.builder()
                        .pathToContent(rootCatalog.resolve(CONTENT_DIR_NAME).toString())
                        .pathToTargetDir(initData.catalogName())
                        .userName("obvaza-ads")
                        .pathToKey(keyFile.toString())
                        .build().writeToConfig(configFile);
            }

            return true;
        } catch (IOException e) {
            log.error("", e);
            return false;
        }
    }

    public ExchangeProperties getExchangeProperties() {
        try {
            ConfigFile configFile = ConfigFile.resolveInDirectory(rootCatalog.resolve(CONFIG_DIR_NAME));
            // This mirrors init: only "AD_SYNC" selects AdSyncProperties. A missing type, as in a
            // freshly created empty conf.ini, yields rsync settings.
            if (AD_SYNC_PROTOCOL.equals(configFile.readRsyncProperty("EXCHANGE", "TYPE"))) {
                return AdSyncProperties.readFormConfig(configFile);
            } else {
                return RsyncExchangeProperties.readFormConfig(configFile);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Can not read property by path " + rootCatalog.resolve(CONFIG_DIR_NAME), ex);
        }
    }

    public boolean clearContent() {
        try {
            // The whole device directory is deleted, not just its content, so createOrOpen is
            // needed before this catalog is used again.
            FileUtils.forceDelete(rootCatalog.toFile());
            return true;
        } catch (IOException ex) {
            log.error("Can not delete the catalog {}", rootCatalog, ex);
            return false;
        }
    }

    public Path pathToContent() {
        return rootCatalog.resolve(CONTENT_DIR_NAME);
    }

    public Path pathToTemp() {
        return rootCatalog.resolve(TEMP_DIR_NAME);
    }

    /**
     * Sums the file sizes under content only, then converts bytes to megabytes with the shared
     * utility.
     */
    public Double getContentSizeInMB() {
        return DirectoryProcessingUtility.bytesToMegabytes(
                DirectoryProcessingUtility.calculateSizeCatalog(rootCatalog.resolve(CONTENT_DIR_NAME)));
    }

    /**
     * Input to init: catalogName becomes the rsync target directory and keyContent the key file
     * text. Both are ignored for AD_SYNC.
     */
    @Builder
    public record InitData(String catalogName, String keyContent, String type) {
    }
}
