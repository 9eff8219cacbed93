package su.obvaza.ads.common.util;

import com.google.common.collect.Streams;
import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for directory processing.
 * <p>
 * This class provides methods for calculating the size of directories and converting bytes to megabytes.
 * It is a final class and cannot be instantiated.
 */

@Slf4j
@UtilityClass
public class DirectoryProcessingUtility {

    /**
     * 1 << 20 = 1,048,576 bytes.
     */
    public static final long ONE_MB = 1 << 20;

    /**
     * Calculates the total size of all files in a directory and its subdirectories.
     *
     * @param path the path to the directory
     * @return the total size of all files in the directory and its subdirectories
     */
    public static long calculateSizeCatalog(final Path path) {
        // The traversal includes the path itself, so a regular-file path yields its own size.
        // Summing is order-independent, so parallel traversal is harmless.
        return Streams.stream(MoreFiles.fileTraverser().breadthFirst(path))
                .parallel()
                .filter(Files::isRegularFile)
                .mapToLong(file -> {
                    try {
                        return Files.size(file);
                    } catch (IOException e) {
                        // An unreadable file counts as 0 bytes, so the total may understate the
                        // real size.
                        log.error("Error reading file size: {}", file, e);
                        return 0L;
                    }
                })
                .sum();
    }

    /**
     * Converts bytes to megabytes.
     *
     * @param bytes the number of bytes
     * @return the number of megabytes
     */
    public static Double bytesToMegabytes(final long bytes) {
        // For example, 3,145,728 bytes gives 3.0, and 1,572,864 gives 1.5; there is no rounding.
        return (bytes / (double) ONE_MB);
    }
}
