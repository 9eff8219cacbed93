/*
 * Spring Data repository for Device rows, keyed by a String id, combining derived finders, JPQL
 * projections and two guarded bulk updates for status reporting. The bulk updates clear the
 * persistence context, so Device instances loaded earlier in the same context become detached and
 * must be re-read to see the new values. getCountDeviceByPlaylistId wraps the raw aggregate query
 * and returns a map with an entry for every requested playlist.
 */
package su.obvaza.ads.device.persistance.repository;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.device.persistance.entity.Device;

@Repository
public interface DeviceRepository extends JpaRepository<Device, String>, JpaSpecificationExecutor<Device> {



    /**
     * Has no DISTINCT, so each device contributes one value, repeats and nulls included; the same
     * holds for the region query below.
     */
    @Query("SELECT d.localityId FROM Device d")
    Collection<String> collectLocalityId();

    @Query("SELECT d.regionId FROM Device d")
    Collection<String> collectRegionId();


    /**
     * Keeps shops with at least one device in the given status carrying any of the tag titles;
     * DISTINCT removes repeats caused by the tag join.
     */
    @Query("SELECT DISTINCT d.shopId FROM Device d JOIN d.tags t WHERE d.status = :status AND d.shopId IS NOT NULL AND t.title IN :tagTitles")
    List<String> collectShopIdsByStatusAndTags(@Param("status") Device.DeviceStatus status, @Param("tagTitles") Collection<String> tagTitles);


    /**
     * The LOAD graph fetches playlists together with the matched devices, so they can be read
     * after the query without extra lazy loading.
     */
    @EntityGraph(type = EntityGraph.EntityGraphType.LOAD, attributePaths = {"playlists"})
    @Query("SELECT DISTINCT d FROM Device d JOIN d.tags t WHERE d.shopId = :shopId AND d.status = :status AND t.title = :tagTitle")
    List<Device> collectByShopAndTag(@Param("shopId") String shopId, @Param("tagTitle") String tagTitle, @Param("status") Device.DeviceStatus status);


    @Query("SELECT DISTINCT d FROM Device d JOIN d.playlists p WHERE p.source = :source")
    List<Device> collectDevicesWithPlaylistsOfSource(@Param("source") ContentSource source);

    @Query("SELECT COUNT(*) FROM Device d WHERE d.type = :type")
    long getCountByType(Device.DeviceType type);

    /**
     * Applies only when the incoming statusTime is strictly newer than the stored one, or none is
     * stored; an equal or older report changes nothing, so late messages cannot overwrite fresher
     * status.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("UPDATE Device d SET d.status = :status, d.payloadStatus = :payload, d.statusTime = :statusTime WHERE d.id = :id AND (d.statusTime is NULL OR d.statusTime < :statusTime)")
    void updateStatus(String id, Device.DeviceStatus status, String payload, LocalDateTime statusTime);

    /**
     * Same newer-wins rule as updateStatus, applied to the last unload state and its own
     * timestamp.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("UPDATE Device d SET d.lastUnloadState = :state, d.lastUnloadStatePayload = :payload, d.lastUnloadStateTime = :stateTime " +
            "WHERE d.id = :id AND (d.lastUnloadStateTime is NULL OR d.lastUnloadStateTime < :stateTime)")
    void updateLastUnloadState(String id, Device.LastUnloadStatus state, String payload, LocalDateTime stateTime);

    /**
     * Each row is [playlist id, device ids joined with ", "]; playlists used by no device produce
     * no row.
     */
    @Query("SELECT p.id, STRING_AGG(d.id, ', ') FROM Device d JOIN d.playlists p where p.id in :playlistIds GROUP BY p.id")
    Collection<Object[]> getDevicesThatUseThePlaylist(@Param("playlistIds") Collection<Long> playlistIds);


    @Query("SELECT d.id FROM Device d")
    Collection<String> findAllIds();


    /**
     * Splits each joined string back into ids, then adds an empty list for every requested id
     * without a row; for ids [1, 2] and the single row (1, "a, b"), the result is {1: [a, b], 2:
     * []}. GROUP BY gives one row per playlist, so toMap never meets a duplicate key.
     */
    default Map<Long, List<String>> getCountDeviceByPlaylistId(Collection<Long> playlistIds) {
        Collection<Object[]> result = getDevicesThatUseThePlaylist(playlistIds);
        Map<Long, List<String>> mapResult = result
                .stream()
                .collect(
                        Collectors.toMap(
                                arr -> (Long) arr[0],
                                arr -> Arrays.stream(((String) arr[1]).split(", ")).toList()
                        )
                );
        playlistIds.forEach(id -> mapResult.putIfAbsent(id, Collections.emptyList()));
        return mapResult;
    }


    List<Device> findAllByIdInAndStatusIs(final List<String> ids, final Device.DeviceStatus status);

    List<Device> findByPlaylistsIdIn(Collection<Long> playlistIds);

}
