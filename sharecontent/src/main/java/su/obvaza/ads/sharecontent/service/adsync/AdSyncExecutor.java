/*
 * Synchronises a device's remote catalog with a local directory by comparing hash tables. execute
 * builds the server table from syncDir, fetches the device's table over the CommunicationChannel
 * and diffs them. Removed files are deleted remotely and new files are sent in full; changed files
 * are sent only for fragments whose hashes differ from what the device reports. TF is skipped in
 * those passes and uploaded last whenever the diff is non-empty, with all uploads sharing one
 * RateLimiter. The Spring-managed instance is also exposed through the static INSTANCE after
 * construction.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import com.google.common.util.concurrent.RateLimiter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import su.obvaza.ads.sharecontent.service.adsync.FileFragmenter.Fragment;
import su.obvaza.ads.sharecontent.service.adsync.FileFragmenter.FragmentedFile;
import su.obvaza.ads.sharecontent.service.adsync.HashTable.Diff;

@Component
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AdSyncExecutor {
    /**
     * Assigned in postConstruct, so it stays null until the container has initialised this
     * component.
     */
    public static AdSyncExecutor INSTANCE;

    CommunicationController controller;
    FileFragmenter fileFragmenter;
    int blockSize;

    /**
     * Block size comes from adsync.blocksize, 1024 by default. It is shared by the fragmenter and
     * every HashTableBuilder, so local hash tables and uploaded fragments use the same block size.
     */
    public AdSyncExecutor(CommunicationController communicationController, @Value("${adsync.blocksize:1024}") int blockSize) {
        this.controller = communicationController;
        this.blockSize = blockSize;
        this.fileFragmenter = new FileFragmenter(blockSize);
    }

    @PostConstruct
    @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void postConstruct() {
        AdSyncExecutor.INSTANCE = this;
    }

    public void execute(final String deviceId, final Path syncDir, final long speedLimit) {
        try {
            CommunicationChannel channel = controller.getCommunicationChannel(deviceId);
            if (channel == null)
                return;

            // Permits are bytes, because upload acquires chunk.length, so speedLimit counts units
            // of 1024 bytes per second: 100 gives 102400 bytes per second. Guava rejects a rate of
            // zero or below with IllegalArgumentException.
            RateLimiter rateLimiter = RateLimiter.create(speedLimit * 1024d);
            HashTable serverHashTable = new HashTableBuilder(blockSize)
                    .build(syncDir);
            HashTable clientHashTable = channel.getHashTable();
            Diff diff = serverHashTable.diff(clientHashTable);

            if (diff.isEmpty()) {
                log.debug("[DeviceId: {}] Remote catalog already actual", deviceId);
                return;
            }

            // Removals go first, then new and changed files, and TF is sent last even when it is
            // not in the diff.
            if (!diff.removed().isEmpty()) {
                channel.removeFile(diff.removed());
            }
            if (!diff.newly().isEmpty()) {
                unloadNewlyFiles(diff, channel, syncDir, rateLimiter);
            }
            if (!diff.invalid().isEmpty()) {
                unloadInvalidFiles(diff, channel, syncDir, rateLimiter);
            }
            unloadTransactionFile(diff, channel, syncDir, rateLimiter);
        } catch (RuntimeException ex) {
            // The only exception swallowed is a RuntimeException whose cause is a
            // TimeoutException, such as Reactor's block rethrowing the upload timeout wrapped.
            // Anything else propagates.
            if (!(ex.getCause() instanceof TimeoutException)) {
                throw ex;
            }
            log.debug("Connection aborted", ex);
        }
    }

    /**
     * Runs the same table comparison as execute without transferring anything, and returns false
     * when the device has no channel.
     */
    public boolean isHasDiff(final String deviceId, final Path syncDir) {
        CommunicationChannel channel = controller.getCommunicationChannel(deviceId);
        if (channel == null)
            return false;

        HashTable serverHashTable = new HashTableBuilder(blockSize)
                .build(syncDir);
        HashTable clientHashTable = channel.getHashTable();
        Diff diff = serverHashTable.diff(clientHashTable);
        return !diff.isEmpty();
    }

    /**
     * Files are fragmented and uploaded one after another. A file's fragments are converted in
     * parallel, but toList keeps the order of the fragment map's values.
     */
    private void unloadNewlyFiles(final Diff diff, final CommunicationChannel channel, final Path syncDir, final RateLimiter rateLimiter) {
        diff.newly().stream()
                .filter(fileName -> !"TF".equals(fileName))
                .map(fileRelativeName -> ImmutablePair.of(fileRelativeName, fileFragmenter.fragment(syncDir.resolve(fileRelativeName))))
                .forEach(fragmentedFile -> {
                    List<CommunicationChannel.FileChunk> chunks = fragmentedFile.getRight().fragments()
                            .values().parallelStream()
                            .map(fragment -> new CommunicationChannel.FileChunk(fragment.position(), fragment.data()))
                            .toList();
                    channel.upload(fragmentedFile.getLeft(), fragmentedFile.getRight().fileSize(), chunks, rateLimiter);
                });
    }

    /**
     * For each changed file, asks the device which chunks it holds and drops local fragments whose
     * xxHash matches the hash at the same position, then uploads the rest. Example: three local
     * fragments, and the device reports a matching hash for the first and a different one for the
     * second, so the second and third are sent.
     */
    private void unloadInvalidFiles(final Diff diff, final CommunicationChannel channel, final Path syncDir, final RateLimiter rateLimiter) {
        diff.invalid().stream()
                .filter(fileName -> !"TF".equals(fileName))
                .map(fileRelativeName -> ImmutablePair.of(fileRelativeName, fileFragmenter.fragment(syncDir.resolve(fileRelativeName))))
                .forEach(fragmentedFile -> {
                    CommunicationChannel.UploadMetadata uploadMetadata = channel.getUploadMetadata(fragmentedFile.getLeft());
                    Map<Long, String> uploadData = uploadMetadata.chunks().parallelStream()
                            .collect(Collectors.toMap(CommunicationChannel.ChunkInfo::position, CommunicationChannel.ChunkInfo::hash));
                    Map<Long, Fragment> fragments = fragmentedFile.getRight().fragments();
                    // Removing entries from the map returned by fragments() is what shrinks the
                    // later upload list, so that map must be mutable and shared. toMap throws if
                    // the device reports one position twice.
                    for (Map.Entry<Long, String> chunk : uploadData.entrySet()) {
                        if (!fragments.containsKey(chunk.getKey()) || !fragments.get(chunk.getKey()).xxHash().equals(chunk.getValue())) {
                            continue;
                        }
                        fragments.remove(chunk.getKey());
                    }
                    List<CommunicationChannel.FileChunk> chunks = fragmentedFile.getRight().fragments()
                            .values().parallelStream()
                            .map(fragment -> new CommunicationChannel.FileChunk(fragment.position(), fragment.data()))
                            .toList();
                    channel.upload(fragmentedFile.getLeft(), fragmentedFile.getRight().fileSize(), chunks, rateLimiter);
                });
    }

    /**
     * TF is fragmented from disk on every call. When the diff marks it invalid, it is trimmed
     * against the device's chunk hashes; otherwise every fragment is uploaded.
     */
    private void unloadTransactionFile(final Diff diff, final CommunicationChannel channel, final Path syncDir, final RateLimiter rateLimiter) {
        FragmentedFile tf = fileFragmenter.fragment(syncDir.resolve("TF"));
        if (diff.invalid().contains("TF")) {
            CommunicationChannel.UploadMetadata uploadMetadata = channel.getUploadMetadata("TF");
            Map<Long, String> uploadData = uploadMetadata.chunks().parallelStream()
                    .collect(Collectors.toMap(CommunicationChannel.ChunkInfo::position, CommunicationChannel.ChunkInfo::hash));
            for (Map.Entry<Long, String> chunk : uploadData.entrySet()) {
                if (!tf.fragments().containsKey(chunk.getKey()) || !tf.fragments().get(chunk.getKey()).xxHash().equals(chunk.getValue())) {
                    continue;
                }
                tf.fragments().remove(chunk.getKey());
            }
        }
        List<CommunicationChannel.FileChunk> chunks = tf.fragments()
                .values().parallelStream()
                .map(fragment -> new CommunicationChannel.FileChunk(fragment.position(), fragment.data()))
                .toList();
        channel.upload("TF", tf.fileSize(), chunks, rateLimiter);
    }
}
