/*
 * Plays the device side of the AD_SYNC exchange over RSocket. connect opens a TCP channel whose
 * setup data is the device id, and it registers this object's handlers so the server can send
 * requests back over the same connection. The server reads the peer's file list through
 * sync.hashtable, deletes through sync.fs.remove and streams files through sync.upload.file, all
 * against the one directory given to the constructor. The binary payloads share one framing: each
 * string is a two-byte big-endian length followed by its UTF-8 bytes.
 */
package su.obvaza.ads.application;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.jpountz.xxhash.XXHashFactory;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;
import org.springframework.util.MimeType;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A player as the test plays it on the RSocket protocol AD_SYNC: it connects as a device and keeps
 * the files the server sends it in a directory.
 */
class AdSyncPeer {

    private final Path dir;

    AdSyncPeer(Path dir) {
        this.dir = dir;
    }

    RSocketRequester connect(String deviceId, int port) {
        RSocketStrategies strategies = RSocketStrategies.builder()
                .metadataExtractorRegistry(registry -> {
                    // Pulls the metadata entries of these two MIME types out as strings under the
                    // header names that upload reads with @Header; without them upload would get
                    // no filename or filesize.
                    registry.metadataToExtract(MimeType.valueOf("sync/filename"), String.class, "filename");
                    registry.metadataToExtract(MimeType.valueOf("sync/filesize"), String.class, "filesize");
                })
                .build();
        return RSocketRequester.builder()
                .rsocketStrategies(strategies)
                .setupData(deviceId.getBytes(StandardCharsets.UTF_8))
                .rsocketConnector(connector -> connector.acceptor(RSocketMessageHandler.responder(strategies, this)))
                .tcp("127.0.0.1", port);
    }

    /**
     * Walks the directory recursively and answers with one pair of strings per regular file. The
     * first is the file's path relative to the directory, the second its 64-bit xxHash (seed 0)
     * over the whole content as 16 lowercase hex digits. For example, a file at 1/clip.mp4 yields
     * "1/clip.mp4" followed by a 16-character hash. All pairs together must fit in the 65536 bytes
     * allocated here, or put throws BufferOverflowException. An empty directory answers an empty
     * array.
     */
    @MessageMapping("sync.hashtable")
    Mono<byte[]> hashTable() throws IOException {
        ByteBuffer table = ByteBuffer.allocate(64 * 1024);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                byte[] content = Files.readAllBytes(file);
                var hash = XXHashFactory.fastestInstance().newStreamingHash64(0);
                hash.update(content, 0, content.length);
                put(table, dir.relativize(file).toString());
                put(table, "%016x".formatted(hash.getValue()));
            }
        }
        // position is the count of bytes written, and flip makes exactly those bytes readable for
        // the copy.
        byte[] bytes = new byte[table.position()];
        table.flip().get(bytes);
        return Mono.just(bytes);
    }

    /**
     * Reads consecutive length-prefixed names until the payload is used up and deletes each one,
     * resolved against the directory. Names with no file are passed over, and an empty payload
     * deletes nothing.
     */
    @MessageMapping("sync.fs.remove")
    Mono<Void> remove(@Payload byte[] list) throws IOException {
        ByteBuffer names = ByteBuffer.wrap(list);
        while (names.hasRemaining()) {
            byte[] name = new byte[names.getShort()];
            names.get(name);
            Files.deleteIfExists(dir.resolve(new String(name, StandardCharsets.UTF_8)));
        }
        return Mono.empty();
    }

    @MessageMapping("sync.upload.meta")
    Mono<byte[]> uploadMeta(@Payload byte[] fileName) {
        return Mono.just(ByteBuffer.allocate(2 + fileName.length).putShort((short) fileName.length).put(fileName).array());
    }

    @MessageMapping("sync.upload.file")
    Flux<byte[]> upload(@Header("filename") String fileName, @Header("filesize") String fileSize, @Payload Flux<byte[]> chunks) {
        // Each chunk is written as it arrives. The returned Flux emits nothing and completes when
        // the chunks do; a failed write ends it with the UncheckedIOException as its error.
        Path file = dir.resolve(fileName);
        return chunks.doOnNext(chunk -> write(file, Long.parseLong(fileSize), chunk)).thenMany(Flux.empty());
    }

    /**
     * Every chunk starts with an 8-byte big-endian offset, and the data follows it. A 1008-byte
     * chunk whose first eight bytes hold 2048 writes its 1000 data bytes at positions 2048 through
     * 3047. The file is reopened for each chunk and set to the announced size each time, so chunks
     * may arrive in any order.
     */
    private static void write(Path file, long size, byte[] chunk) {
        try {
            // Creates the parent folders for nested names such as 1/clip.mp4 before the file is
            // opened.
            Files.createDirectories(file.getParent());
            try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
                out.setLength(size);
                out.seek(ByteBuffer.wrap(chunk, 0, 8).getLong());
                out.write(chunk, 8, chunk.length - 8);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void put(ByteBuffer table, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        table.putShort((short) bytes.length).put(bytes);
    }
}
