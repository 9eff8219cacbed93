/*
 * Holds a copy of a relative-path to hash map and compares it with a client's table. Example: this
 * {a:1, b:2} against client {b:3, c:4} gives newly [a], removed [c] and invalid [b].
 */
package su.obvaza.ads.sharecontent.service.adsync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HashTable {
    private final Map<String, String> hashes;

    public HashTable(final Map<String, String> hashes) {
        this.hashes = new HashMap<>(hashes);
    }

    /**
     * Each list is computed with parallel streams over key sets; the lists' order is not defined.
     */
    public Diff diff(final HashTable clientHashes) {
        List<String> removed = clientHashes.hashes.keySet().parallelStream()
                .filter(k -> !hashes.containsKey(k))
                .toList();
        List<String> newly = hashes.keySet().parallelStream()
                .filter(k -> !clientHashes.hashes.containsKey(k))
                .toList();
        // Keys in both tables whose hash values differ.
        List<String> invalid = hashes.keySet().parallelStream()
                .filter(k -> !removed.contains(k) && !newly.contains(k))
                .filter(k -> !Objects.equals(hashes.get(k), clientHashes.hashes.get(k)))
                .toList();
        return new Diff(newly, removed, invalid);
    }

    public record Diff(List<String> newly, List<String> removed, List<String> invalid) {
        public boolean isEmpty() {
            return newly.isEmpty() && removed.isEmpty() && invalid.isEmpty();
        }
    }
}
