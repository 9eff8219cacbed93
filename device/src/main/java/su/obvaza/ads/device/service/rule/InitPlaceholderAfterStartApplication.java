/*
 * Sets a default placeholder image once the Spring application is ready, but only when the
 * placeholder service reports none. The bundled classpath image is wrapped in an in-memory
 * MultipartFile adapter so it can go through the same setPlaceholder path an uploaded file would.
 * The adapter reads the resource bytes once, in its constructor, and every accessor then serves
 * those stored bytes.
 */
package su.obvaza.ads.device.service.rule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.device.service.PlaceholderService;

@Component
@RequiredArgsConstructor
public class InitPlaceholderAfterStartApplication {

    private final PlaceholderService placeholderService;

    /**
     * Runs on ApplicationReadyEvent, after the context has started, so the injected
     * PlaceholderService is fully available; an IOException from reading the resource propagates
     * out of the listener.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initPlaceholder() throws IOException {
        // An existing placeholder is left as is; the bundled logo is only a fallback for when none
        // is set.
        if (placeholderService.getCurrentPlaceholder() == null) {
            placeholderService.setPlaceholder(new ResourceMultipartFile("dump/obvaza_logo.png"));
        }
    }

    /**
     * Exposes a classpath resource as a {@link MultipartFile}.
     */
    private static class ResourceMultipartFile implements MultipartFile {

        private final byte[] content;
        private final String name;
        private final String originalFilename;

        /**
         * Reads the whole resource into memory up front; if the classpath resource is absent,
         * getInputStream throws and construction fails. The form name is fixed to "file", and the
         * original filename is the last path segment, so "dump/obvaza_logo.png" yields
         * "obvaza_logo.png".
         */
        public ResourceMultipartFile(String resourcePath) throws IOException {
            ClassPathResource resource = new ClassPathResource(resourcePath);
            File file = new File(resourcePath);
            try (InputStream inputStream = resource.getInputStream()) {
                this.content = inputStream.readAllBytes();
            }
            this.name = "file";
            this.originalFilename = file.getName();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getOriginalFilename() {
            return originalFilename;
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            // Returns a copy, so callers cannot alter the stored content.
            return Arrays.copyOfRange(content, 0, content.length);
        }

        @Override
        public InputStream getInputStream() {
            // Each call builds a new stream over the same bytes, so the content can be read any
            // number of times.
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // FileOutputStream creates the destination or truncates an existing file before
            // writing the bytes.
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                fos.write(content);
            }
        }
    }
}
