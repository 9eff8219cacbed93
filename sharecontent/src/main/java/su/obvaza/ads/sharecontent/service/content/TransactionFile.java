/*
 * Writes and checks a "TF" manifest listing an xxHash64 of every regular file under a directory,
 * recursively and with relative paths. create records the current state; isTransactionPure
 * recomputes the text and compares it verbatim, so any added, removed, renamed or changed file
 * makes it false.
 */
package su.obvaza.ads.sharecontent.service.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

@Slf4j
@RequiredArgsConstructor(staticName = "in")
public final class TransactionFile {

  private final Path calculatedDir;

  public void create() throws IOException {
    // Deleted first because the write below uses CREATE without TRUNCATE, which would otherwise
    // overwrite a longer old manifest only partly.
    Files.deleteIfExists(calculatedDir.resolve("TF"));
    String xxHashSum = calcXXHashSum();
    Files.writeString(calculatedDir.resolve("TF"), xxHashSum, StandardOpenOption.CREATE);
  }

  private String calcXXHashSum() throws IOException {
    try (Stream<Path> paths = Files.walk(calculatedDir)) {
      // Sorted by path before parallel hashing; joining keeps that encounter order, so the text is
      // deterministic. Any file named TF at any depth is excluded.
      return paths.filter(Files::isRegularFile)
          .sorted()
          .parallel()
          .map(Path::toFile)
          .filter(file -> !Objects.equals("TF", file.getName()))
          .map(file -> {
            try {
              String checksum = getXXHash(file);
              // Each line is the hash, two spaces, then the path relative to the directory, for
              // example "00000000000000ab  p1/song.mp4".
              return "%s  %s\n".formatted(checksum, calculatedDir.relativize(file.toPath()));
            } catch (IOException e) {
              throw new IllegalStateException("Can not create transaction file", e);
            }
          })
          .collect(Collectors.joining());
    }
  }

  private static String getXXHash(File file) throws IOException {
    XXHashFactory factory = XXHashFactory.fastestInstance();
    // A fixed seed makes hashes comparable between create and a later check.
    int seed = 0; // Используем одинаковый seed для всех экземпляров

    try (FileInputStream fis = new FileInputStream(file);
         StreamingXXHash64 streamingHash = factory.newStreamingHash64(seed)) {
      // Streams in 8 KiB chunks, so file size does not bound memory.
      byte[] buffer = new byte[8192]; // Размер буфера для чтения данных

      int read;
      while ((read = fis.read(buffer)) != -1) {
        streamingHash.update(buffer, 0, read);
      }
      long hash = streamingHash.getValue();
      // Zero-padded to 16 hex digits, so the value 0x1f becomes "000000000000001f".
      return String.format("%016x", hash); //hex presentation
    }
  }

  /**
   * Returns false when no manifest exists or an IOException occurs, so callers treat unknown state
   * as not pure.
   */
  public boolean isTransactionPure() {
    try {
      if (!calculatedDir.resolve("TF").toFile().exists()) {
        log.trace("Can not file TF");
        return false;
      }
      String currentSum = calcXXHashSum();
      String previewTransaction = Files.readString(calculatedDir.resolve("TF"));
      return Objects.equals(currentSum, previewTransaction);
    } catch (IOException e) {
      log.error("Can not calculate transaction purity", e);
      return false;
    }
  }

}
