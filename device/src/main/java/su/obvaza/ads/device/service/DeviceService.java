/*
 * Keeps devices and their tags in DeviceRepository and pushes each device's settings to
 * ShareContentService. The settings are host, unload speed limit, memory quota and type. It
 * creates, edits, imports, connects, disconnects, deletes and registers devices, and it assigns
 * playlists to devices by content source. Most write paths save the devices first and then push
 * the config for each one. Playlist changes also collect DevicePlaylistChanged events, which are
 * published in a batch after saving. Registration checks the licence and the per-type device
 * limit, then stores a shared secret built from a fresh EC key pair before the device is saved as
 * connected.
 */
package su.obvaza.ads.device.service;

import io.vavr.control.Either;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import su.obvaza.ads.common.encription.CeKeyUtils;
import su.obvaza.ads.common.encription.KeyStorage;
import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.exception.BusinessError;
import su.obvaza.ads.common.filter.Pagination;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.licence.LicenceResolver;
import su.obvaza.ads.common.licence.License;
import su.obvaza.ads.common.time.TimeProvider;
import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.device.integration.cashserver.CsDeviceApi;
import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.entity.Tag;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.persistance.repository.TagRepository;
import su.obvaza.ads.device.service.filter.CsDeviceFilter;
import su.obvaza.ads.device.service.filter.DeviceFilter;
import su.obvaza.ads.device.service.sorting.CsDeviceSorting;
import su.obvaza.ads.device.service.sorting.DeviceSorting;
import su.obvaza.ads.device.service.sorting.Sorting;
import su.obvaza.ads.device.service.utils.NameSanitizer;
import su.obvaza.ads.device.service.utils.RandomColorGenerator;
import su.obvaza.ads.device.service.utils.SpecificationUtil;
import su.obvaza.ads.device.util.FilterStatusUtil;
import su.obvaza.ads.sharecontent.service.ShareContentService;
import su.obvaza.ads.sharecontent.service.task.executor.processor.connection.ConnectionTaskProcessor;

@Service
@RequiredArgsConstructor
public class DeviceService {

    private final DeviceRepository deviceRepository;
    private final TagRepository tagRepository;
    private final CsDeviceApi csDeviceApi;
    private final ShareContentService shareContentService;
    private final PlaylistRepository playlistRepository;
    private final EventPublisher eventPublisher;
    private final KeyStorage keyStorage;
    private final LicenceResolver licenceResolver;
    private final PlaylistService playlistService;

    /**
     * Read from device.restricts.memory_quota and 2048 when the property is absent. It is the
     * fallback quota in createNewDevice and is forced onto devices in connectDevice and in
     * cash-server listings.
     */
    @Value("${device.restricts.memory_quota:2048}")
    private Integer defaultMemoryQuota;

    @Transactional
    public void createNewDevice(DeviceInfo deviceInfo) {
        Device device = new Device();
        device.setId(UUID.randomUUID().toString());
        device.setName(StringUtils.isEmpty(deviceInfo.name()) ? "Новое устройство" : deviceInfo.name());
        device.setHost(deviceInfo.host());
        // With null tagIds the tags are left untouched; otherwise only tags whose tagId matches
        // are attached, and unknown ids simply find nothing. The intersection cast makes the
        // lambda Serializable.
        if (deviceInfo.tagIds() != null) {
            device.setTags(tagRepository.findAll(Specification.where((Specification<Tag> & Serializable) (root, criteriaQuery, builder) -> root.get("tagId").in(deviceInfo.tagIds()))));
        }
        device.setLocalityId(deviceInfo.localityId());
        device.setRegionId(deviceInfo.regionId());
        device.setStatus(Device.DeviceStatus.NEW);
        device.setPayloadStatus(TimeProvider.nowLocalDateTime().toString());
        if (deviceInfo.type() != null) {
            // The type is mapped by enum constant name, so valueOf throws IllegalArgumentException
            // if Device.DeviceType has no constant with that name.
            device.setType(Device.DeviceType.valueOf(deviceInfo.type().name()));
        } else {
            device.setType(Device.DeviceType.UNKNOWN);
        }
        // Null or negative limits are stored as 0: -5 becomes 0, while 100 is kept as 100.
        if (deviceInfo.unloadSpeedLimit() == null || deviceInfo.unloadSpeedLimit() < 0) {
            device.setUnloadSpeedLimit(0);
        } else {
            device.setUnloadSpeedLimit(deviceInfo.unloadSpeedLimit());
        }
        device.setShopId(deviceInfo.shopId());
        // A null memoryQuota falls back to defaultMemoryQuota, for example 2048.
        device.setMemoryQuota(ObjectUtils.firstNonNull(deviceInfo.memoryQuota(), defaultMemoryQuota));
        deviceRepository.save(device);
        // The push runs inside the transaction after save, so an unchecked exception here also
        // rolls back the new device.
        shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name()));
    }

    /**
     * Pagination.getOffset() is passed as the page index, not a row offset. The total element
     * count covers every page, not just the returned slice.
     */
    public DevicePageData getDevices(DeviceFilter deviceFilter, DeviceSorting sort, Pagination pagination) {
        Specification<Device> spec = SpecificationUtil.fromFilterWithTags(deviceFilter);
        Page<Device> page = deviceRepository.findAll(spec,
            PageRequest.of(
                pagination.getOffset(), pagination.getSize(),
                Sort.by(SortOrderHandler.getSortOrders(sort, "shopId", "name"))
            )
        );
        return new DevicePageData(page.getContent(), page.getTotalElements());
    }

    public List<String> getConnectedShopIdsByTags(Collection<String> tagTitles) {
        // Null or empty titles return an empty list without querying the repository.
        if (tagTitles == null || tagTitles.isEmpty()) {
            return List.of();
        }

        return deviceRepository.collectShopIdsByStatusAndTags(Device.DeviceStatus.CONNECTED, tagTitles);
    }

    public void editDevicesProperties(List<String> deviceIds, GroupEditPropertiesDevice propertiesDevice) {
        // Ids that have no stored device are silently dropped by findAllById.
        List<Device> devices = deviceRepository.findAllById(deviceIds);
        handleEditDeviceProperties(propertiesDevice, devices);
    }

    /**
     * Applies only the Optional fields that are present, to every device given. The playlist
     * precondition is checked first, so a rejected request mutates nothing.
     */
    private void handleEditDeviceProperties(final GroupEditPropertiesDevice propertiesDevice, final List<Device> devices) {
        // Playlists may only be changed when every selected device is CONNECTED; one NEW or ERROR
        // device rejects the whole batch.
        if (propertiesDevice.playListIds().isPresent() && devices.parallelStream().anyMatch(device -> device.getStatus() != Device.DeviceStatus.CONNECTED)) {
            throw new BusinessError("someDeviceNotConnected", "Can not change playlistIds for NOT CONNECTED devices");
        }
        propertiesDevice.deviceType().ifPresent(deviceType -> devices.forEach(device -> device.setType(deviceType)));
        propertiesDevice.uploadSpeedLimit().ifPresent(unloadSpeedLimit -> devices.forEach(device -> device.setUnloadSpeedLimit(unloadSpeedLimit)));
        propertiesDevice.shopId().ifPresent(shopId -> devices.forEach(device -> device.setShopId(shopId)));
        propertiesDevice.localityId().ifPresent(localityId -> devices.forEach(device -> device.setLocalityId(localityId)));
        propertiesDevice.regionId().ifPresent(regionId -> devices.forEach(device -> device.setRegionId(regionId)));
        propertiesDevice.tagIds().ifPresent(tagIds -> {
            List<Tag> tags = tagRepository.findAllById(tagIds);
            // In concatenate mode the union goes through a HashSet, so duplicates depend on Tag
            // equality and the original order is lost. Otherwise the same loaded list replaces
            // each device's tags.
            if (propertiesDevice.concatenateTags()) {
                devices.forEach(device -> {
                    HashSet<Tag> setTags = new HashSet<>(device.getTags());
                    setTags.addAll(tags);
                    device.setTags(new ArrayList<>(setTags));
                });
            } else {
                devices.forEach(device -> device.setTags(tags));
            }
        });
        // filled concurrently by the playlist update tasks
        Set<Event> events = ConcurrentHashMap.newKeySet();
        propertiesDevice.playListIds().ifPresent(playlistIds -> {
            // Ids are parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
            // Duplicates collapse in the set, so ["1","1"] compares 1 id against 1 found playlist.
            Set<Long> ids = playlistIds.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            List<Playlist> playlists = playlistRepository.findAllById(ids);
            // Any unknown playlist id aborts before saveAll, so this method does not save the
            // earlier field changes.
            if (ids.size() != playlists.size()) {
                throw new BusinessError("playlistNotExist", "Some playlist not exist");
            }
            // The executor gives one virtual thread per device task, and closing it in
            // try-with-resources waits for the tasks to finish.
            try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
                List<Callable<Void>> tasks = createTasks(propertiesDevice.playlistUpdateMode().getValue(), devices, playlists, events);
                TaskHandler.invokeTasks(executor, tasks);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("Can not update the playlists of the devices", e);
            }
        });
        propertiesDevice.memoryQuota().ifPresent(memoryQuota -> devices.forEach(device -> device.setMemoryQuota(memoryQuota)));
        // Saving happens before the config pushes and the event publication, so events go out only
        // if both steps succeed. publishBatch also runs with an empty set when no playlists were
        // changed.
        deviceRepository.saveAll(devices);
        devices.forEach(device -> shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name())));
        eventPublisher.publishBatch(events);
    }

    @Transactional
    public List<String> assignPlaylistBySource(
        String shopId, String tagTitle, ContentSource source, Optional<Playlist> prototype
    ) {
        // A null Optional is a caller error and is separate from an empty one, which means
        // "unassign".
        if (prototype == null) {
            throw new IllegalArgumentException("Playlist content is not specified for shop %s and tag %s".formatted(shopId, tagTitle));
        }

        List<Device> devices = deviceRepository.collectByShopAndTag(shopId, tagTitle, Device.DeviceStatus.CONNECTED);
        if (devices.isEmpty()) {
            return List.of();
        }

        // Maps each source playlist id to the ids of the devices using it; isExclusiveFor reads it
        // to decide on in-place replacement.
        Map<Long, List<String>> usage = collectPlaylistUsage(devices, source);
        ArrayList<Event> events = new ArrayList<>();
        ArrayList<String> changedDeviceIds = new ArrayList<>();

        for (Device device : devices) {
            if (assignDevicePlaylist(device, source, prototype, usage, events)) {
                changedDeviceIds.add(device.getId());
            }
        }

        // When no device changed, nothing is saved or published.
        if (changedDeviceIds.isEmpty()) {
            return List.of();
        }

        deviceRepository.saveAll(devices);

        // events can be empty even when devices changed, because an in-place content replacement
        // adds no event.
        if (!events.isEmpty()) {
            eventPublisher.publishBatch(events);
        }

        return changedDeviceIds;
    }

    @Transactional
    public List<String> unbindFromUntaggedDevices(ContentSource source, Set<String> tagTitles) {
        if (tagTitles == null || tagTitles.isEmpty()) {
            return List.of();
        }

        List<Device> devices = deviceRepository.collectDevicesWithPlaylistsOfSource(source);
        ArrayList<Event> events = new ArrayList<>();
        ArrayList<String> changedDeviceIds = new ArrayList<>();

        for (Device device : devices) {
            // Devices that have a shop and at least one matching tag keep their playlists.
            if (participatesInLoad(device, tagTitles)) {
                continue;
            }

            List<Playlist> updated = playlistsOfOtherSources(device, source);
            device.setPlaylists(updated);
            events.add(new DevicePlaylistChanged(
                device.getId(),
                updated.stream().map(Playlist::getId).collect(Collectors.toSet())
            ));
            changedDeviceIds.add(device.getId());
        }

        if (changedDeviceIds.isEmpty()) {
            return List.of();
        }

        // saveAll saves every loaded device, including the ones that were skipped and left
        // unchanged.
        deviceRepository.saveAll(devices);
        eventPublisher.publishBatch(events);

        return changedDeviceIds;
    }

    /**
     * Decision per device. With an empty prototype, it unbinds the device's source playlists if it
     * has any. If the device has exactly one source playlist used by no other device, that
     * playlist's content is replaced in place. Otherwise a personal copy of the prototype replaces
     * all of the device's source playlists.
     */
    private boolean assignDevicePlaylist(
        Device device,
        ContentSource source,
        Optional<Playlist> prototype,
        Map<Long, List<String>> usage,
        List<Event> events
    ) {
        List<Playlist> own = playlistsOfSource(device, source);

        if (prototype.isEmpty()) {
            return !own.isEmpty() && rebindDevicePlaylists(device, source, null, events);
        }

        // Example: device A holds only playlist 7 and usage maps 7 to [A], so 7 is rewritten. If
        // usage mapped 7 to [A, B], A would get a new copy instead and B would keep 7.
        if (own.size() == 1 && isExclusiveFor(own.get(0), device, usage)) {
            return playlistService.replaceContent(own.get(0), prototype.get(), playlistName(prototype.get(), device));
        }

        Playlist created = createPersonalPlaylist(prototype.get(), device);
        return rebindDevicePlaylists(device, source, created, events);
    }

    /**
     * Keeps the playlists of other sources and appends the replacement when it is non-null. It
     * records an event with the full resulting id set and always reports a change.
     */
    private boolean rebindDevicePlaylists(Device device, ContentSource source, Playlist replacement, List<Event> events) {
        List<Playlist> updated = playlistsOfOtherSources(device, source);
        if (replacement != null) {
            updated.add(replacement);
        }
        device.setPlaylists(updated);
        events.add(new DevicePlaylistChanged(
            device.getId(),
            updated.stream().map(Playlist::getId).collect(Collectors.toSet())
        ));

        return true;
    }

    /**
     * Copies the prototype under a per-device name and creates it through PlaylistService. It then
     * reloads the playlist by the returned id and throws if it is not found.
     */
    private Playlist createPersonalPlaylist(Playlist prototype, Device device) {
        Playlist copy = playlistService.copyOf(prototype, playlistName(prototype, device));
        Long createdId = playlistService.createPlaylist(copy);

        return playlistRepository.findById(createdId)
            .orElseThrow(() -> new IllegalStateException("Created playlist %s is not found".formatted(createdId)));
    }

    private String playlistName(Playlist prototype, Device device) {
        // A prototype "Menu" on device "Till 3" gives "Menu Till 3" before sanitizing; a device
        // without a name uses its id instead.
        String unsafeName = "%s %s".formatted(prototype.getName(), device.getName() == null ? device.getId() : device.getName());
        return NameSanitizer.makeNameSafe(unsafeName);
    }

    /**
     * Playlists with null ids are skipped. When no ids are left, the repository is not queried and
     * the map is empty.
     */
    private Map<Long, List<String>> collectPlaylistUsage(List<Device> devices, ContentSource source) {
        Set<Long> playlistIds = devices.stream()
            .flatMap(device -> playlistsOfSource(device, source).stream())
            .map(Playlist::getId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        if (playlistIds.isEmpty()) {
            return Map.of();
        }

        return deviceRepository.getCountDeviceByPlaylistId(playlistIds);
    }

    /**
     * A playlist is exclusive only when exactly one device uses it and that device is this one; a
     * playlist missing from usage counts as not exclusive.
     */
    private boolean isExclusiveFor(Playlist playlist, Device device, Map<Long, List<String>> usage) {
        List<String> owners = usage.getOrDefault(playlist.getId(), List.of());
        return owners.size() == 1 && owners.contains(device.getId());
    }

    /**
     * A null playlist list is treated as empty. The result is read-only, and callers only inspect
     * it.
     */
    private List<Playlist> playlistsOfSource(Device device, ContentSource source) {
        if (device.getPlaylists() == null) {
            return List.of();
        }

        return device.getPlaylists().stream()
            .filter(playlist -> playlist.getSource() == source)
            .toList();
    }

    /**
     * Returns a mutable ArrayList, because rebindDevicePlaylists appends the replacement to it.
     */
    private List<Playlist> playlistsOfOtherSources(Device device, ContentSource source) {
        if (device.getPlaylists() == null) {
            return new ArrayList<>();
        }

        return device.getPlaylists().stream()
            .filter(playlist -> playlist.getSource() != source)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    private boolean participatesInLoad(Device device, Set<String> tagTitles) {
        // A device without a shop never counts as loaded, even if its tags match.
        if (StringUtils.isEmpty(device.getShopId())) {
            return false;
        }

        return device.getTags() != null
            && device.getTags().stream().map(Tag::getTitle).anyMatch(tagTitles::contains);
    }

    /**
     * Resolves the target devices from either an id list or a filter, then applies the same edit
     * as editDevicesProperties. For marketers, devices that are not CONNECTED are silently left
     * out.
     */
    public void editDevicesPropertiesWithSelector(final DeviceSelector selector, final GroupEditPropertiesDevice propertiesDevice, boolean isMarketer) {
        List<Device> devices;
        switch (selector) {
            case IdsSelector idsSelector -> {
                if (idsSelector.getIds() == null) {
                    throw new BusinessError("idsAreInvalid", "Identifiers are invalid");
                }
                if (isMarketer) {
                    devices = deviceRepository.findAllByIdInAndStatusIs(idsSelector.getIds(), Device.DeviceStatus.CONNECTED);
                } else {
                    devices = deviceRepository.findAllById(idsSelector.getIds());
                }
            }
            case FiltersSelector filtersSelector -> {
                DeviceFilter filter = filtersSelector.getFilter();
                // A null filter or one without criteria is rejected, so an empty filter can never
                // select every device.
                boolean isFilterActive = filter != null && filter.hasAnyCriteria();
                if (isFilterActive) {
                    if (filter.getStatus() != null) {
                        // Status filter values are converted through FilterStatusUtil, and the
                        // result replaces the status on the caller's filter object in place.
                        filter.setStatus(new TextFilter(filter.getStatus().getFilter().parallelStream().map(FilterStatusUtil::convertStatus).collect(Collectors.toSet()), filter.getStatus().getOperator()));
                    }
                    Specification<Device> specification = resolveSpecification(filtersSelector, filter, isMarketer);
                    devices = deviceRepository.findAll(specification);
                } else {
                    throw new BusinessError("filterIsInvalid", "Filter is invalid");
                }
            }
            // Covers any other DeviceSelector implementation.
            default -> throw new BusinessError("selectorIsInvalid", "Selector is invalid");
        }
        handleEditDeviceProperties(propertiesDevice, devices);
    }

    /**
     * Starts from the filter specification and ANDs an id exclusion when one is given. For
     * marketers it also ANDs a CONNECTED-status condition.
     */
    private static Specification<Device> resolveSpecification(final FiltersSelector filtersSelector, final DeviceFilter filter, final boolean isMarketer) {
        Specification<Device> specification = SpecificationUtil.fromFilter(filter);
        if (filtersSelector.getIdsExclude() != null && !filtersSelector.getIdsExclude().isEmpty()) {
            specification = specification.and(SpecificationUtil.excludeIds(filtersSelector.getIdsExclude()));
        }
        if (isMarketer) {
            specification = specification.and(SpecificationUtil.hasStatus(Device.DeviceStatus.CONNECTED));
        }
        return specification;
    }

    /**
     * Builds one task per device. Each task mutates only its own device, but every task adds to
     * the shared events set.
     */
    private List<Callable<Void>> createTasks(Device.PlaylistUpdateMode updateMode, List<Device> devices, List<Playlist> playlists, Set<Event> events) {
        return devices.stream().map(device -> (Callable<Void>) () -> {
            switch (updateMode) {
                case CONCAT -> {
                    // CONCAT dedupes by id and keeps the first instance, so existing [1,2] plus
                    // new [2,3] gives {1,2,3} with the device's own playlist 2. The HashMap values
                    // do not keep order.
                    List<Playlist> uniquePlaylists = Stream.concat(device.getPlaylists().stream(), playlists.stream())
                        .collect(Collectors.toMap(Playlist::getId, pl -> pl, (existing, replacement) -> existing))
                        .values()
                        .stream().toList();
                    device.setPlaylists(new ArrayList<>(uniquePlaylists));
                }
                case REPLACE -> {
                    // REPLACE uses only the requested playlists, deduplicated by id.
                    List<Playlist> uniquePlaylists = playlists.stream()
                        .collect(Collectors.toMap(Playlist::getId, pl -> pl, (existing, replacement) -> existing))
                        .values()
                        .stream().toList();
                    device.setPlaylists(new ArrayList<>(uniquePlaylists));
                }
                case REMOVE -> {
                    ArrayList<Playlist> setPlaylists = new ArrayList<>(device.getPlaylists());
                    // REMOVE matches by id equality, not object identity, so any loaded copy of a
                    // playlist is removed.
                    setPlaylists.removeIf(p -> playlists.stream().map(Playlist::getId).anyMatch(id -> id.equals(p.getId())));
                    device.setPlaylists(setPlaylists);
                }
                // Other modes leave the playlists unchanged but still emit an event.
                default -> {
                }
            }
            // The event carries the device's complete resulting playlist id set, not only the ids
            // that were added or removed.
            events.add(new DevicePlaylistChanged(device.getId(), device.getPlaylists().parallelStream().map(Playlist::getId).collect(Collectors.toSet())));
            return null;
        }).toList();
    }

    /**
     * Loads the full list from the cash-server API and pages it in memory, skipping offset times
     * size. For example, offset 2 with size 20 skips 40 and takes up to 20.
     */
    public DevicePageData getDevicesFromCashServer(CsDeviceFilter deviceFilter, CsDeviceSorting sort, Pagination pagination) {
        Either<CsDeviceApi.CsDeviceError, List<Device>> result = csDeviceApi.listAllDevices(
            deviceFilter,
            SortOrderHandler.getSortOrders(sort, "parentId", "name"),
            null
        );
        List<Device> content = result.map(devices -> {
            if (pagination != null) {
                devices = devices.stream().skip((long) pagination.getOffset() * pagination.getSize()).limit(pagination.getSize()).toList();
            }
            // Only the current page's ids are looked up locally; ids are unique keys, so toMap has
            // no collisions.
            Map<String, Device> devicesFromAds = deviceRepository.findAllById(devices.parallelStream().map(Device::getId).toList()).parallelStream().collect(Collectors.toMap(Device::getId, device -> device));
            devices.parallelStream().forEach(device -> {
                // Devices unknown locally get the status of a freshly constructed Device.
                device.setStatus(devicesFromAds.getOrDefault(device.getId(), new Device()).getStatus());
                device.setTags(List.of());
                device.setMemoryQuota(defaultMemoryQuota);
            });
            return devices;
        }).getOrElse(List.of());
        // The total is the size of the whole unpaged list. A cash-server error yields empty
        // content and a total of 0.
        return new DevicePageData(content, result.getOrElse(List.of()).size());
    }

    /**
     * Fetches the listed ids from the cash server, inserts new devices and refreshes the location
     * and host fields of existing ones.
     */
    public void importDeviceFromCs(List<String> ids) {
        // Page 0 with Integer.MAX_VALUE as the size returns everything; the long cast keeps 0 *
        // MAX_VALUE from overflowing.
        List<Device> devices = getDevicesFromCashServer(
            CsDeviceFilter.builder().id(new TextFilter(Set.copyOf(ids), TextFilter.Operator.EQUALS)).build(),
            CsDeviceSorting.builder().id(new Sorting(Sort.Direction.ASC, 1)).build(),
            new Pagination(0, Integer.MAX_VALUE)
        ).content();
        Map<String, Device> existDevices = deviceRepository.findAll(
                Specification.where((Specification<Device> & Serializable) (r, c, b) -> r.get("id").in(ids))).parallelStream().collect(Collectors.toMap(d -> d.getId(), d -> d)
        );

        // New devices are saved as the cash-server objects with status NEW.
        List<Device> newDevices = devices.parallelStream().filter(device -> !existDevices.containsKey(device.getId())).peek(device -> device.setStatus(Device.DeviceStatus.NEW)).toList();

        // Existing devices get only type, locality, region, shop and host from the cash server;
        // name, tags, status, quota and speed limit stay as they were.
        List<Device> oldDevices = devices.parallelStream().filter(device -> existDevices.containsKey(device.getId())).map(device -> {
            Device existDevice = existDevices.get(device.getId());
            existDevice.setType(device.getType());
            existDevice.setLocalityId(device.getLocalityId());
            existDevice.setRegionId(device.getRegionId());
            existDevice.setShopId(device.getShopId());
            existDevice.setHost(device.getHost());
            return existDevice;
        }).toList();

        List<Device> actualDevices = Stream.concat(newDevices.stream(), oldDevices.stream()).toList();
        deviceRepository.saveAll(actualDevices);
        actualDevices.forEach(device -> shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name())));
    }

    @Transactional
    public void editDevice(String id, EditDeviceData editDeviceData) {
        List<Tag> tags = tagRepository.findAllById(editDeviceData.tagIds());
        Optional<Device> deviceOpt = deviceRepository.findById(id);
        deviceOpt.ifPresent(device -> {
            device.setHost(editDeviceData.ip());
            device.setShopId(editDeviceData.shopId());
            device.setLocalityId(editDeviceData.localityId());
            device.setRegionId(editDeviceData.regionId());
            device.setTags(tags);
            device.setName(editDeviceData.name());
            device.setUnloadSpeedLimit(editDeviceData.uploadSpeedLimit());
            device.setType(editDeviceData.type());
            device.setMemoryQuota(editDeviceData.memoryQuota());
            deviceRepository.save(device);
            shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name()));
        });
    }

    /**
     * Only NEW or ERROR devices are acted on. Those without a host go to ERROR; the rest move to
     * CONNECTING, get their config pushed and a connect run started. Devices are processed in
     * parallel.
     */
    public void connect(List<String> deviceId) {
        List<Device> devices = deviceRepository.findAllById(deviceId);
        devices.parallelStream().forEach(device -> {
            if (device.getStatus() == Device.DeviceStatus.NEW || device.getStatus() == Device.DeviceStatus.ERROR) {
                if (device.getHost() == null) {
                    deviceRepository.updateStatus(device.getId(), Device.DeviceStatus.ERROR, "Не указан адрес устройства. Подключение невозможно", TimeProvider.nowLocalDateTime());
                } else {
                    LocalDateTime now = TimeProvider.nowLocalDateTime();
                    deviceRepository.updateStatus(device.getId(), Device.DeviceStatus.CONNECTING, "Отправлен запрос на подключение %s по адресу %s".formatted(TimeProvider.nowLocalDateTime(), device.getHost()), now);
                    shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name()));
                    shareContentService.runConnectDevice(device.getId());
                }
            }
        });
    }

    @Transactional
    public List<String> delete(List<String> ids) {
        List<Device> devices = deviceRepository.findAllById(ids);
        List<String> kosherDeviceIds = devices.parallelStream().filter(device -> device.getStatus() == Device.DeviceStatus.NEW || device.getStatus() == Device.DeviceStatus.ERROR).map(Device::getId).toList();
        deviceRepository.deleteAllById(kosherDeviceIds);
        kosherDeviceIds.forEach(shareContentService::deleteDevice);
        return kosherDeviceIds;
    }

    /**
     * For each id, this removes the share-content device and the stored key, then resets the
     * status to NEW. It does not check first that the device exists.
     */
    public void disconnect(List<String> ids) {
        ids.forEach(id -> {
            shareContentService.deleteDevice(id);
            keyStorage.deleteKey(id);
            LocalDateTime now = TimeProvider.nowLocalDateTime();
            deviceRepository.updateStatus(id, Device.DeviceStatus.NEW, "Disconnected at " + now, now);
        });
    }

    /**
     * The steps run in order: licence, per-type limit, id check, key pair, shared secret, then
     * save and connect. A failure before connectDevice saves no device. Returns the server's
     * Base64 public key and the device id.
     */
    public ConnectedResult registration(final String id, final String name, final @NonNull Device.DeviceType deviceType, final String publicKeyBase64) {
        License licence = licenceResolver.getLicence();
        validateLicence(licence);
        validateDeviceLimit(deviceType, licence);

        Device device = createDevice(id, name, deviceType);
        KeyPair keyPair = createKeyPair();

        saveSharedSecret(device.getId(), publicKeyBase64, keyPair.getPrivate());

        connectDevice(device);

        return new ConnectedResult(encodePublicKey(keyPair.getPublic()), device.getId());
    }

    public List<Tag> getTags() {
        return tagRepository.findAll();
    }

    public Tag createNewTag(String title) {
        // A null or empty title becomes the default title. The new tag gets a random UUID and a
        // random color.
        String nullSafeTitle = StringUtils.getIfEmpty(title, () -> "Новая метка");

        return tagRepository.save(Tag.builder()
            .tagId(UUID.randomUUID().toString())
            .title(nullSafeTitle)
            .color(RandomColorGenerator.generate())
            .build());
    }

    public void deleteTag(String tagId) {
        tagRepository.deleteById(tagId);
    }

    public void editTag(String id, EditTagData editTagData) {
        // An unknown tag id is a silent no-op.
        Optional<Tag> tagOpt = tagRepository.findById(id);
        tagOpt.ifPresent(tag -> {
            tag.setTitle(editTagData.title());
            tagRepository.save(tag);
        });
    }


    private void validateLicence(License licence) {
        // Any status other than GOOD is rejected, and the status name becomes the error message.
        if (licence.getStatus() != License.Status.GOOD) {
            throw new BusinessError("LICENCE_INVALID", licence.getStatus().name());
        }
    }

    /**
     * Rejects once the stored count reaches the maximum: with a limit of 10 and 10 devices stored,
     * the next registration fails.
     */
    private void validateDeviceLimit(Device.DeviceType deviceType, License licence) {
        long maxCount = getMaxDeviceCount(deviceType, licence);
        long currentCount = deviceRepository.getCountByType(deviceType);

        if (currentCount >= maxCount) {
            throw new BusinessError("LIMIT_REACHED", "The device license limit has been reached");
        }
    }

    private long getMaxDeviceCount(Device.DeviceType deviceType, License licence) {
        // Only ANDROID and DESKTOP devices can register; any other type throws UNSUPPORTED_TYPE.
        return switch (deviceType) {
            case ANDROID -> licence.getMaxAndroidPlayers();
            case DESKTOP -> licence.getMaxDesktopPlayers();
            default -> throw new BusinessError("UNSUPPORTED_TYPE", "Registration is not supported for devices with the %s type.".formatted(deviceType));
        };
    }

    /**
     * A blank or whitespace id gets a random UUID. Otherwise the trimmed id, for example "abc"
     * from " abc ", must not already exist.
     */
    private Device createDevice(String id, String name, Device.DeviceType deviceType) {
        String normalizedId = StringUtils.trim(id);

        if (StringUtils.isEmpty(normalizedId)) {
            return newDevice(UUID.randomUUID().toString(), name, deviceType);
        }

        if (deviceRepository.existsById(normalizedId)) {
            throw new BusinessError("DEVICE_EXIST", "Device already connected");
        }

        return newDevice(normalizedId, name, deviceType);
    }

    /**
     * Sets only the name, id and type; connectDevice fills in the status, quota and speed limit.
     */
    private Device newDevice(String id, String name, Device.DeviceType deviceType) {
        return Device.builder()
            .name(name)
            .id(id)
            .type(deviceType)
            .build();
    }

    /**
     * Generates a 256-bit EC key pair from the "BC" provider. A missing algorithm or provider
     * becomes IllegalStateException.
     */
    private KeyPair createKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
            keyPairGenerator.initialize(256);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Combines the server's private key with the device's decoded public key into a secret key,
     * stored under the device id.
     */
    private void saveSharedSecret(String deviceId, String publicKeyBase64, PrivateKey selfPrivateKey) {
        PublicKey externalPublicKey = CeKeyUtils.getPublicKeyFromBase64(publicKeyBase64);
        SecretKey secretKey = CeKeyUtils.generateSharedSecret(selfPrivateKey, externalPublicKey);
        keyStorage.saveSecretKey(deviceId, secretKey);
    }

    /**
     * Saves the device as CONNECTED with the default quota and a speed limit of 0. It then pushes
     * the config and publishes the new-device event, so the event follows the save.
     */
    private void connectDevice(Device device) {
        device.setStatus(Device.DeviceStatus.CONNECTED);
        device.setPayloadStatus(TimeProvider.nowLocalDateTime().toString());
        device.setMemoryQuota(defaultMemoryQuota);
        device.setUnloadSpeedLimit(0);
        deviceRepository.save(device);
        shareContentService.updateConfigForDevice(device.getId(), new ShareContentService.UpdateConfigBody(device.getHost(), device.getUnloadSpeedLimit(), device.getMemoryQuota(), device.getType().name()));
        eventPublisher.publish(ConnectionTaskProcessor.NewDeviceConnected.adSyncEvent(device.getId()));
    }

    /**
     * Encodes the key's getEncoded() bytes as standard Base64.
     */
    private String encodePublicKey(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    @Data
    @RequiredArgsConstructor
    public static class ConnectedResult {
        private final String key;
        private final String deviceId;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @RequiredArgsConstructor
    public static class DevicePlaylistChanged extends Event {
        private static final long serialVersionUID = -6801735459380482681L;

        private final String deviceId;
        private final Set<Long> newPlaylistIds;
    }
}
