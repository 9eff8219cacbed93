/*
 * Wraps an ini4j Ini bound to conf.ini inside a given directory. Reads and puts act on the
 * in-memory copy, and save stores it back to that file.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.ini4j.Ini;

@RequiredArgsConstructor
public class ConfigFile {

    private final Ini iniFile;

    public static ConfigFile resolveInDirectory(Path configDir) throws IOException {
        File iniFile = configDir.resolve("conf.ini").toFile();
        // An empty file is created first so the Ini constructor has a file to load and so store
        // later has a target to write to.
        if (!iniFile.exists()) {
            iniFile.createNewFile();
        }

        return new ConfigFile(new Ini(iniFile));
    }

    public String readRsyncProperty(String section, String propertyName) {
        return iniFile.get(section, propertyName);
    }

    public void writeProperty(String section, String propertyName, Object value) {
        iniFile.put(section, propertyName, value);
    }

    public void save() throws IOException {
        iniFile.store();
    }

}
