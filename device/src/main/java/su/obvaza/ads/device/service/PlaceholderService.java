/*
 * Keeps a single placeholder file in a configured directory, which is created at startup if
 * absent. An upload writes the new file, records its name in the "content.placeholder.name"
 * property, deletes every other file in the directory and publishes PlaceholderChanged with the
 * absolute path. getCurrentPlaceholder rebuilds that path from the property.
 */
package su.obvaza.ads.device.service;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.Serial;
import java.nio.file.Path;
import java.util.Collection;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.common.config.PropertyProvider;
import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;

@Service
@RequiredArgsConstructor
@Slf4j
public class PlaceholderService {

    private final EventPublisher eventPublisher;
    private final PropertyProvider propertyProvider;

    /**
     * A relative default resolves against the process working directory.
     */
    @Value("${placeholder.path:content/system}")
    private String placeholderDir;

    @PostConstruct
    public void init() {
        File placeholderPath = Path.of(placeholderDir).toFile();
        if (!placeholderPath.exists()) {
            placeholderPath.mkdirs();
        }
    }

    public void setPlaceholder(MultipartFile file) throws IOException {
        Path placeholderPath = Path.of(placeholderDir);
        // keep only the bare file name so the upload cannot escape the placeholder directory
        String fileName = FilenameUtils.getName(file.getOriginalFilename());
        // The listing is taken before the write, so the new file appears in it only when it
        // overwrites a file of the same name, and the filter below keeps that file. Example: the
        // directory holds a.png and b.png is uploaded, so a.png is deleted and b.png stays.
        Collection<File> currentExistFiles = FileUtils.listFiles(placeholderPath.toFile(), null, false);
        FileUtils.writeByteArrayToFile(placeholderPath.resolve(fileName).toFile(), file.getBytes());
        propertyProvider.setProperty("content.placeholder.name", fileName);
        // Deletion runs in parallel, and a file that cannot be deleted is only logged, so the
        // upload still succeeds and the event is still published.
        currentExistFiles.parallelStream().filter(oldFile -> !oldFile.getName().equals(fileName)).forEach(oldFile -> {
            try {
                FileUtils.forceDelete(oldFile);
            } catch (IOException e) {
                log.error("Can not delete old placeholder", e);
            }
        });
        eventPublisher.publish(new PlaceholderChanged(placeholderPath.resolve(fileName).toAbsolutePath().toString()));
    }

    public Path getCurrentPlaceholder() {
        String placeholderName = propertyProvider.getProperty("content.placeholder.name", "");
        if (StringUtils.isEmpty(placeholderName)) {
            // Returns null when no placeholder name is stored; the file itself is not checked for
            // existence.
            return null;
        }
        return Path.of(placeholderDir).resolve(placeholderName).toAbsolutePath();
    }

    @Data
    public static class PlaceholderChanged extends Event {
        @Serial
        private static final long serialVersionUID = 5096316074261919620L;

        private final String absoluteFilePath;
    }
}
