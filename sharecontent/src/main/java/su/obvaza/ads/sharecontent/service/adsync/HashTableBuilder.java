/*
 * Hashes every regular file under a root directory and builds a HashTable keyed by each file's
 * path relative to that root. Each file is read in blockSize chunks into a streaming xxHash64 with
 * seed 0 and the result is written as 16 lowercase hex digits. Files are hashed in parallel. An
 * IOException from reading a file or walking the tree becomes an IllegalStateException, so one
 * unreadable file fails the whole table.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

@Slf4j
@RequiredArgsConstructor
public class HashTableBuilder {
    private final int blockSize;
    private final XXHashFactory factory = XXHashFactory.fastestInstance();

    public HashTable build(final Path rootDir) {
        try {
            List<FileHash> fileHashes = calcXXHashSum(rootDir);
            // Keys use the platform's path separator; relative paths under one root are distinct,
            // so toMap meets no duplicate key.
            return new HashTable(fileHashes.parallelStream()
                    .collect(Collectors.toMap(fh -> rootDir.relativize(fh.file().toPath()).toString(), FileHash::xxHash)));
        } catch (IOException ex) {
            throw new IllegalStateException("Can not calculate hash table into " + rootDir, ex);
        }
    }

    private List<FileHash> calcXXHashSum(final Path rootDir) throws IOException {
        // Files.walk recurses through subdirectories; closing the stream releases its directory
        // handles.
        try (Stream<Path> paths = Files.walk(rootDir)) {
            return paths
                    .filter(Files::isRegularFile)
                    .sorted()
                    .parallel()
                    .map(Path::toFile)
                    .map(file -> {
                        try {
                            final String checksum = getXXHash(file);
                            return new FileHash(file, checksum);
                        } catch (IOException e) {
                            // The lambda cannot throw a checked exception, so the IOException is
                            // wrapped here.
                            throw new IllegalStateException("Can not create transaction file", e);
                        }
                    })
                    .toList();
        }
    }

    private record FileHash(File file, String xxHash) {}

    private String getXXHash(File file) throws IOException {
        final int seed = 0;

        try (FileInputStream fis = new FileInputStream(file)) {
            // blockSize sets only how much is read per call; the hash of a file does not depend on
            // it.
            byte[] buffer = new byte[blockSize];
            StreamingXXHash64 streamingHash = factory.newStreamingHash64(seed);

            int read;
            while ((read = fis.read(buffer)) != -1) {
                streamingHash.update(buffer, 0, read);
            }

            long hash = streamingHash.getValue();
            // Zero-padded to 16 digits, for example a hash of 0xabc gives 0000000000000abc.
            return String.format("%016x", hash);
        }
    }
}
