/*
 * Splits one file into fixed-size blocks, reads them in parallel and returns each block's bytes
 * with its xxHash64 as hex, keyed by byte offset. fragment reads the file size, works out the
 * block count and creates a four-thread daemon pool for this call. It submits one task per block,
 * then takes exactly that many results in completion order. Each task opens its own channel and
 * reads its block at its offset, so results may arrive in any order and are placed by position.
 * Every block's bytes are kept in memory together.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

@Slf4j
@RequiredArgsConstructor
public class FileFragmenter {
    private final int blockSize;
    private static final int DEFAULT_THREAD_POOL_SIZE = 4;
    private static final int XXHASH_SEED = 0;

    /**
     * Fragments are keyed by their start offset; the map does not iterate in offset order.
     */
    public record FragmentedFile(String name, long fileSize, Map<Long, Fragment> fragments) {}

    /**
     * xxHash comes from Long.toHexString, so leading zeros are dropped.
     */
    public record Fragment(long position, String xxHash, byte[] data) {}

    public FragmentedFile fragment(Path filePath) {
        String fileName = filePath.getFileName().toString();
        
        try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.READ)) {
            long fileSize = fileChannel.size();
            // Rounds up so a short tail gets its own block. Example: 10000 bytes with blockSize
            // 4096 gives 3 blocks, the last of 1808 bytes; an empty file gives 0 blocks and an
            // empty map.
            int numberOfBlocks = (int) Math.ceil((double) fileSize / blockSize);

            // Closing the ExecutorService at the end of this block waits for submitted tasks to
            // finish and shuts the pool down.
            try (var executorService = Executors.newFixedThreadPool(
                    DEFAULT_THREAD_POOL_SIZE,
                    new ThreadFactoryBuilder().setNameFormat("fragment-processor-%d").setDaemon(true).build()
            )) {
                CompletionService<FragmentInfo> completionService = 
                    new ExecutorCompletionService<>(executorService);

                createFragmentationTasks(filePath, numberOfBlocks, fileSize, completionService);
                
                // Runs only after every task has been submitted, as it waits for exactly
                // numberOfBlocks results.
                Map<Long, Fragment> fragments = collectFragments(numberOfBlocks, completionService);
                
                return new FragmentedFile(fileName, fileSize, fragments);
            }
        } catch (IOException e) {
            log.error("Failed to fragment file: {}", filePath, e);
            throw new IllegalStateException("Failed to fragment file", e);
        }
    }

    private static Map<Long, Fragment> collectFragments(int numberOfBlocks, CompletionService<FragmentInfo> completionService) {
        Map<Long, Fragment> fragments = new ConcurrentHashMap<>(numberOfBlocks);
        for (int i = 0; i < numberOfBlocks; i++) {
            try {
                // take blocks until any task finishes; the loop ends because each submitted task
                // yields exactly one future.
                Future<FragmentInfo> future = completionService.take();
                FragmentInfo info = future.get();
                fragments.put(info.position(), 
                    new Fragment(info.position(), info.xxHash(), info.data()));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the exception is rethrown.
                Thread.currentThread().interrupt();
                log.error("Processing interrupted", e);
                throw new IllegalStateException("File fragmentation interrupted", e);
            } catch (ExecutionException e) {
                // The first failed block ends fragmentation; an IOException from a task arrives
                // here wrapped in ExecutionException.
                log.error("Error processing fragment", e);
                throw new IllegalStateException("Error during file fragmentation", e);
            }
        }
        return fragments;
    }

    private void createFragmentationTasks(Path filePath, int numberOfBlocks, long fileSize, CompletionService<FragmentInfo> completionService) {
        // Shared by all tasks of one call, only to count finished blocks for progress logging.
        AtomicInteger blockCounter = new AtomicInteger(0);
        for (int i = 0; i < numberOfBlocks; ++i) {
            // The long cast comes before multiplying so offsets past the int range stay correct,
            // for example block 600000 at blockSize 4096 starts at 2457600000.
            long position = (long) i * blockSize;
            // Every block is blockSize bytes except the last, which gets the remaining fileSize -
            // position bytes.
            int currentBlockSize = (int) Math.min(blockSize, fileSize - position);
            
            completionService.submit(new FragmentTask(
                filePath,
                position,
                currentBlockSize,
                i,
                blockCounter
            ));
        }
    }

    private class FragmentTask implements Callable<FragmentInfo> {
        private final Path filePath;
        private final long position;
        private final int size;
        private final int blockIndex;
        private final AtomicInteger counter;

        public FragmentTask(Path filePath, long position, int size, int blockIndex, 
                          AtomicInteger counter) {
            this.filePath = filePath;
            this.position = position;
            this.size = size;
            this.blockIndex = blockIndex;
            this.counter = counter;
        }

        @Override
        public FragmentInfo call() throws Exception {
            try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.READ)) {
                ByteBuffer buffer = ByteBuffer.allocate(size);
                
                // One positional read; a count other than size, or -1 at end of file, fails the
                // block.
                int bytesRead = fileChannel.read(buffer, position);
                if (bytesRead != size) {
                    throw new IOException(String.format(
                        "Failed to read complete block. Expected: %d, Read: %d", 
                        size, bytesRead
                    ));
                }

                // The buffer was allocated with exactly size bytes, so its backing array is the
                // whole block.
                byte[] data = buffer.array();
                String xxHash = calculateXXHash(data);

                int processedCount = counter.incrementAndGet();
                // Logs on every tenth finished block across all tasks.
                if (processedCount % 10 == 0) {
                    log.debug("Processed {} fragments", processedCount);
                }

                return new FragmentInfo(position, xxHash, data, blockIndex);
            }
        }
    }

    /**
     * Hashes the whole block with seed 0.
     */
    private String calculateXXHash(byte[] data) {
        XXHashFactory factory = XXHashFactory.fastestInstance();
        XXHash64 hash64 = factory.hash64();
        long hash = hash64.hash(data, 0, data.length, XXHASH_SEED);
        return Long.toHexString(hash);
    }

    private record FragmentInfo(
        long position,
        String xxHash,
        byte[] data,
        int blockIndex
    ) {}
}
