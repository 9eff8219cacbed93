/*
 * Client side of the sync protocol over one RSocketRequester. It fetches the device's hash table,
 * asks for per-chunk upload metadata, requests file removal and streams file chunks, using small
 * binary encodings built and parsed here. Reads block on the reply and release the received
 * DataBuffer after parsing. Removal is sent without waiting, while upload blocks until the
 * response stream completes or times out. Strings in these encodings are UTF-8 with two-byte
 * big-endian length prefixes.
 */
package su.obvaza.ads.sharecontent.service.adsync;

import com.google.common.util.concurrent.RateLimiter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.util.MimeType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class CommunicationChannel {
    private final RSocketRequester requester;

    /**
     * Sends an empty payload on sync.hashtable and blocks until the table arrives; block returns
     * null if the reply completes empty.
     */
    public HashTable getHashTable() {
        return requester.route("sync.hashtable")
                .data(new byte[0])
                .retrieveMono(DataBuffer.class)
                .map(this::parseTable)
                .block();
    }

    /**
     * Fire and forget: the Mono is subscribed but not awaited. The method returns before the
     * device has processed the removal, and send errors do not reach the caller.
     */
    public void removeFile(final List<String> filePaths) {
        requester.route("sync.fs.remove")
                .data(serializeList(filePaths))
                .send()
                .subscribe();
    }

    /**
     * The file name is sent as raw UTF-8 bytes with no length prefix, and the reply is decoded by
     * UploadMetadata.deserialize.
     */
    public UploadMetadata getUploadMetadata(final String fileName) {
        return requester.route("sync.upload.meta")
                .data(fileName.getBytes(StandardCharsets.UTF_8))
                .retrieveMono(DataBuffer.class)
                .map(UploadMetadata::deserialize)
                .block();
    }

    /**
     * Each chunk becomes an 8-byte big-endian position followed by its data, so position 258 is
     * written as 00 00 00 00 00 00 01 02.
     */
    public void upload(final String fileName, final long fileSize, final List<FileChunk> chunks, final RateLimiter rateLimiter) {
        List<byte[]> chunksPayload = chunks.parallelStream().map(fileChunk -> {
            byte[] payload = new byte[8 + fileChunk.data().length];
            int cursor = 0;

            payload[cursor++] = (byte) (fileChunk.position() >> 56);
            payload[cursor++] = (byte) (fileChunk.position() >> 48);
            payload[cursor++] = (byte) (fileChunk.position() >> 40);
            payload[cursor++] = (byte) (fileChunk.position() >> 32);
            payload[cursor++] = (byte) (fileChunk.position() >> 24);
            payload[cursor++] = (byte) (fileChunk.position() >> 16);
            payload[cursor++] = (byte) (fileChunk.position() >> 8);
            payload[cursor++] = (byte) fileChunk.position();

            System.arraycopy(fileChunk.data(), 0, payload, cursor, fileChunk.data().length);
            return payload;
        }).toList();
        // acquire blocks the emitting thread until the limiter grants one permit per byte, header
        // included. flatMapSequential keeps the chunks in list order.
        Flux<byte[]> throttledFlux = Flux.fromIterable(chunksPayload)
                .flatMapSequential(chunk -> {
                    rateLimiter.acquire(chunk.length);
                    return Mono.just(chunk);
                });

        // Name and size travel as composite metadata under the sync/filename and sync/filesize
        // MIME types, the size as decimal text. The response fails with TimeoutException if no
        // item or completion arrives within 60 seconds of subscription or of the previous item.
        // block waits for completion and ignores the returned items.
        requester.route("sync.upload.file")
                .metadata(compositeMetadata -> {
                    compositeMetadata.metadata(fileName, MimeType.valueOf("sync/filename"));
                    compositeMetadata.metadata(String.valueOf(fileSize), MimeType.valueOf("sync/filesize"));
                })
                .data(throttledFlux)
                .retrieveFlux(byte[].class)
                .timeout(Duration.ofSeconds(60))
                .then()
                .block();
    }

    /**
     * Binary struct layout:
     * <br><br>
     * -------------------------------------------------------------------------<br>
     * | Element Length (bytes): 2  |  Element Data: variable size (length set) |<br>
     * -------------------------------------------------------------------------<br>
     * <br>
     * This structure is repeated until all table elements are exhausted
     */
    public byte[] serializeList(final List<String> list) {
        // Each element takes two length bytes plus its UTF-8 bytes: ["a", "bc"] gives 2*2 + 3 = 7
        // bytes, that is length 1 then a, length 2 then b and c. Only the low 16 bits of each
        // length are written.
        int metaPart = list.size() * 2;
        List<byte[]> payloads = list.parallelStream()
                .map(element -> element.getBytes(StandardCharsets.UTF_8))
                .toList();
        int size = metaPart + payloads.parallelStream().mapToInt(e -> e.length).sum();
        byte[] data = new byte[size];
        int cursor = 0;
        // Payloads stay in list order because toList on the parallel stream preserves encounter
        // order.
        for (byte[] element : payloads) {
            data[cursor] = (byte) (element.length >> 8);
            data[cursor + 1] = (byte) element.length;
            System.arraycopy(element, 0, data, cursor + 2, element.length);
            cursor = 2 + cursor + element.length;
        }
        return data;
    }

    /**
     * Binary struct layout:
     * <br><br>
     * ----------------------------------------------------------------------------------------------------------<br>
     * | Key Length (bytes): 2  |  Key Data: variable size (length set)  | Value Length (bytes): 2  |  Value Data: variable size (length set) |<br>
     * ----------------------------------------------------------------------------------------------------------<br>
     * <br>
     * This structure is repeated until all table elements are exhausted. Key - is the file path, value is file hash
     */
    public HashTable parseTable(final DataBuffer payload) {
        // Reads key/value pairs until the buffer is exhausted, and a repeated key keeps the last
        // value. A truncated buffer throws BufferUnderflowException, and the finally block still
        // releases the payload.
        Map<String, String> clientTable = new HashMap<>();
        ByteBuffer data;
        try {
            data = payload.toByteBuffer().slice();
            while (data.hasRemaining()) {
                short keyLen = data.getShort();
                byte[] keyBytes = new byte[keyLen];
                data.get(keyBytes);

                short valueLen = data.getShort();
                byte[] valueBytes = new byte[valueLen];
                data.get(valueBytes);

                clientTable.put(new String(keyBytes, StandardCharsets.UTF_8),
                        new String(valueBytes, StandardCharsets.UTF_8)
                );
            }
        } finally {
            DataBufferUtils.release(payload);
        }
        return new HashTable(clientTable);
    }

    /**
     * position is sent as the 8-byte header in upload, and data holds the raw fragment bytes.
     */
    public record FileChunk(long position, byte[] data) {
    }

    public record UploadMetadata(String fileName, List<ChunkInfo> chunks) {
        /**
         * Binary struct layout:
         * <br><br>
         * ----------------------------------------------------------------------------------------------------------------------<br>
         * | File Name Length (bytes): 2  |  File Name Data: variable size (length set)  | ... Chunks data ... |<br>
         * ----------------------------------------------------------------------------------------------------------------------<br>
         * <br><br>
         * Chunk Layout:
         * <br><br>
         * ------------------------------------------------------------------------------------------------------------------------------<br>
         * | Chunk Position: 8 | Chunk Hash Length (bytes): 2  |  Chunk Hash: variable size (length set)  | ... Other chunks data ... |<br>
         * ------------------------------------------------------------------------------------------------------------------------------<br>
         * <br>
         * This structure is repeated until all chunks are exhausted.
         */
        public static UploadMetadata deserialize(DataBuffer dataBuffer) {
            ByteBuffer data;
            try {
                data = dataBuffer.toByteBuffer().slice();
                // The name comes first. The loop then reads position, hash length and hash triples
                // until no bytes remain, so an empty chunk list means only the name was sent.
                int fileNameSize = data.getShort();
                byte[] fileNameBuffer = new byte[fileNameSize];
                data.get(fileNameBuffer);

                List<ChunkInfo> chunks = new ArrayList<>();
                while (data.hasRemaining()) {
                    long position = data.getLong();
                    int chunkHashSize = data.getShort();
                    byte[] chunkHashBuffer = new byte[chunkHashSize];
                    data.get(chunkHashBuffer);
                    chunks.add(new ChunkInfo(position, new String(chunkHashBuffer, StandardCharsets.UTF_8)));
                }

                return new UploadMetadata(
                        new String(fileNameBuffer, StandardCharsets.UTF_8),
                        chunks.parallelStream().toList()
                );
            } finally {
                DataBufferUtils.release(dataBuffer);
            }
        }
    }

    /**
     * Position and hash that the device reports for one stored chunk. AdSyncExecutor compares the
     * hash with a fragment's xxHash at the same position.
     */
    public record ChunkInfo(long position, String hash) {
    }
}
