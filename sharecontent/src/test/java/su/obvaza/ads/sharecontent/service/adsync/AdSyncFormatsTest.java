package su.obvaza.ads.sharecontent.service.adsync;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

class AdSyncFormatsTest {

    @TempDir
    Path dir;

    @Test
    void diffTellsNewRemovedAndChangedFiles() {
        HashTable server = new HashTable(Map.of("a", "1", "b", "2", "c", "3"));
        HashTable client = new HashTable(Map.of("b", "2", "c", "9", "d", "4"));

        HashTable.Diff diff = server.diff(client);

        assertThat(diff.newly()).containsExactly("a");
        assertThat(diff.removed()).containsExactly("d");
        assertThat(diff.invalid()).containsExactly("c");
        assertThat(server.diff(new HashTable(Map.of("a", "1", "b", "2", "c", "3"))).isEmpty()).isTrue();
    }

    @Test
    void fragmentsAFileIntoBlocksByPosition() throws Exception {
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i / 7);
        }
        Files.write(dir.resolve("clip.mp4"), content);

        FileFragmenter.FragmentedFile file = new FileFragmenter(1024).fragment(dir.resolve("clip.mp4"));

        assertThat(file.fileSize()).isEqualTo(2500);
        assertThat(file.fragments()).containsOnlyKeys(0L, 1024L, 2048L);
        assertThat(file.fragments().get(2048L).data()).hasSize(452).startsWith(content[2048], content[2049]);
        assertThat(file.fragments().get(0L).xxHash()).isNotEqualTo(file.fragments().get(1024L).xxHash());
        assertThat(new HashTableBuilder(1024).build(dir).diff(new HashTable(Map.of())).newly()).containsExactly("clip.mp4");
    }

    @Test
    void readsAndWritesTheBinaryFormsOfTheChannel() {
        CommunicationChannel channel = new CommunicationChannel(null);
        assertThat(channel.serializeList(List.of("ab", "ц"))).containsExactly(0, 2, 'a', 'b', 0, 2, (byte) 0xD1, (byte) 0x86);

        ByteBuffer table = ByteBuffer.allocate(64);
        table.putShort((short) 5).put("1/a.b".getBytes(StandardCharsets.UTF_8)).putShort((short) 2).put("ff".getBytes(StandardCharsets.UTF_8));
        HashTable parsed = channel.parseTable(DefaultDataBufferFactory.sharedInstance.wrap(slice(table)));
        assertThat(parsed.diff(new HashTable(Map.of("1/a.b", "ff"))).isEmpty()).isTrue();

        ByteBuffer meta = ByteBuffer.allocate(64);
        meta.putShort((short) 2).put("TF".getBytes(StandardCharsets.UTF_8)).putLong(1024L).putShort((short) 3).put("abc".getBytes(StandardCharsets.UTF_8));
        CommunicationChannel.UploadMetadata metadata = CommunicationChannel.UploadMetadata.deserialize(DefaultDataBufferFactory.sharedInstance.wrap(slice(meta)));
        assertThat(metadata.fileName()).isEqualTo("TF");
        assertThat(metadata.chunks()).containsExactly(new CommunicationChannel.ChunkInfo(1024L, "abc"));
    }

    private static byte[] slice(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.position()];
        buffer.flip().get(bytes);
        return bytes;
    }
}
