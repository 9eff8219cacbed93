/*
 * Turns playlist lookups into upload statistics by running the repository's count query once for
 * each lookup.
 */
package su.obvaza.ads.sharecontent.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

import su.obvaza.ads.sharecontent.persistance.repository.UnloadLogRepository;

@RequiredArgsConstructor
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class UnloadLogService {
    UnloadLogRepository unloadLogRepository;

    /**
     * Queries run in parallel, and each returns one row, taken with getFirst. The map is keyed by
     * playlist id and holds (device count, matching log count). Example: 3 device ids and 2
     * matching logs give "p1" -> (3, 2). Repeated playlist ids make toMap throw
     * IllegalStateException.
     */
    public Map<String, Pair<Long, Long>> findAllForPlaylist(List<PlaylistFindInfo> plFindInfos) {
        return plFindInfos.parallelStream()
                .map(pf -> unloadLogRepository.getUploadStats(pf.playlistId(), pf.version(), pf.deviceIds(), pf.deviceIds().size()))
                .map(List::getFirst)
                .collect(Collectors.toMap(r -> (String) r[0], r -> Pair.of(((Integer) r[1]).longValue(), (Long) r[2])));
    }

    public record PlaylistFindInfo(
            String playlistId,
            List<String> deviceIds,
            String version
    ) {
    }
}
