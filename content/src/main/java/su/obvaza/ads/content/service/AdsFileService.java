/*
 * Manages stored content files. Each AdsFile row may have its bytes on disk at rootDir/<id>, and
 * disk space is booked through DiskMonitoringService around every write or delete. Uploads run in
 * parallel on virtual threads, capped by a semaphore, with each upload in its own transaction, and
 * externally downloaded files are validated and then stored the same way. Directories exist only
 * as rows, so renaming or moving one rewrites the path of every row beneath it.
 */
package su.obvaza.ads.content.service;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.repository.query.FluentQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.types.ContentSource;
import su.obvaza.ads.common.util.SpecificationBuilder;
import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.entity.FileTag;
import su.obvaza.ads.content.persistance.repository.AdsFilesRepository;
import su.obvaza.ads.content.service.domain.AdsFileInfo;
import su.obvaza.ads.content.service.domain.ExternalFileInfo;
import su.obvaza.ads.content.service.domain.FileTagInfo;
import su.obvaza.ads.content.util.MediaFileUtil;

@Slf4j
@Service
public class AdsFileService {
    private static final int MIN_SIMULTANEOUS_OPERATION = 1;
    private final String rootDir;
    /**
     * Caps how many uploads run their transaction at once; the permit count is the validated
     * operation limit.
     */
    private final Semaphore semaphore;
    private final TransactionTemplate transactionTemplate;
    private final AdsFilesRepository adsFilesRepository;
    private final DiskMonitoringService diskMonitoringService;
    private final FileTagService fileTagService;

    public AdsFileService(
        @Value("${content.rootDir:content/rootDir}") String rootDir,
        @Value("${content.limit.simultaneous.operation:30}") Integer operationLimit,
        @Value("${db.max.pool.size:50}") Integer maxTreads,
        TransactionTemplate transactionTemplate,
        AdsFilesRepository adsFilesRepository,
        DiskMonitoringService diskMonitoringService,
        FileTagService fileTagService) {
        this.transactionTemplate = transactionTemplate;
        this.adsFilesRepository = adsFilesRepository;
        this.diskMonitoringService = diskMonitoringService;
        this.fileTagService = fileTagService;
        this.rootDir = rootDir;
        // Checked before the semaphore is built, so a limit below 1 or above the pool size fails
        // bean creation.
        checkMaxPoolSize(operationLimit, maxTreads);
        semaphore = new Semaphore(operationLimit);
    }

    @PostConstruct
    public void init() {
        // A relative rootDir resolves against the working directory, and mkdirs also creates
        // missing parents.
        File rootDirFile = Path.of(rootDir).toFile();
        if (!rootDirFile.exists()) {
            rootDirFile.mkdirs();
        }
    }

    public Path getRootPath() {
        return Path.of(rootDir).toAbsolutePath();
    }

    public List<AdsFileInfo> getAdsFiles(AdsFileFilter adsFileFilter) {
        List<AdsFile> files = adsFilesRepository.findAll(SpecificationBuilder
            .<AdsFile>create()
            .hasField("name", adsFileFilter.getName())
            .hasField("path", adsFileFilter.getPath())
            .hasField("id", adsFileFilter.getId())
            .hasField("tags.id", adsFileFilter.getTagIds())
            .build());
        return files.stream().map(AdsFileInfo::fromDao).toList();
    }

    /**
     * Goes through AdsFileCreator so that a taken name gets a "(n)" suffix, and returns the new
     * row's id as text.
     */
    public String createNewDirectory(AdsFileInfo fileInfo) {
        AdsFile adsFile = AdsFileCreator.fromRepo(adsFilesRepository)
            .byPath(fileInfo.path())
            .directory()
            .create(fileInfo.name());
        return String.valueOf(adsFile.getId());
    }

    @Transactional
    public String ensureDirectory(String parentPath, String name) {
        // Creates the directory row only when none exists with this path and name. Either way it
        // returns the joined path, for example ("media", "ads") gives "media/ads" on Unix-like
        // systems.
        if (!adsFilesRepository.existsByPathAndName(parentPath, name)) {
            adsFilesRepository.save(AdsFile.builder()
                .path(parentPath)
                .name(name)
                .type(AdsFile.AdsFileType.DIRECTORY)
                .build());
        }
        return Path.of(parentPath, name).toString();
    }

    public Optional<AdsFile> findByDownloadUrl(String downloadUrl) {
        return adsFilesRepository.findByDownloadUrl(downloadUrl);
    }

    public List<Long> getMediaFileIdsBySource(ContentSource source) {
        return adsFilesRepository.collectIdsBySourceExcludingType(source, AdsFile.AdsFileType.DIRECTORY);
    }

    public AdsFile saveExternalFile(ExternalFileInfo fileInfo, byte[] content) {
        // Empty content and an over-long URL or external id are rejected before any transaction
        // starts, so bad input writes no row. The limits are 500 and 200 characters.
        if (content == null || content.length == 0) {
            throw new IllegalArgumentException("File content is empty: %s".formatted(fileInfo.downloadUrl()));
        }
        requireMaxLength(fileInfo.downloadUrl(), 500, "Download url");
        requireMaxLength(fileInfo.externalId(), 200, "External id");
        // Storing runs in one transaction, so the IllegalStateException from a failed disk write
        // rolls back the saved row.
        return transactionTemplate.execute(status -> storeExternalFile(fileInfo, content));
    }

    private static void requireMaxLength(String value, int maxLength, String name) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException("%s is longer than %s characters: %s".formatted(name, maxLength, value));
        }
    }

    /**
     * Returns a map from original file name to new id for the uploads that succeeded; a failed
     * upload is left out without an error. Two uploads with the same original name share one key,
     * so only one of their ids is kept.
     */
    public Map<String, Long> uploadFile(List<MultipartFile> files, final String path) {
        ConcurrentHashMap<String, Long> saved = new ConcurrentHashMap<>();
        // Closing the executor at the end of the try waits for every submitted task, so the map is
        // complete when it is returned.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            for (MultipartFile file : files) {
                executor.submit(() -> {
                    try {
                        semaphore.acquire();
                        uploadFileTransaction(file, path, saved);
                    } catch (Exception ignore) {
                        Thread.currentThread().interrupt();
                    } finally {
                        semaphore.release();
                    }
                });
            }
        }
        return saved;
    }

    @Transactional
    public void editAdsFilesProperties(List<String> ids, GroupEditPropertiesAdsFiles properties) {
        List<AdsFile> adsFiles = adsFilesRepository.findAllById(ids.stream().map(Long::valueOf).toList());

        properties.name().ifPresent(name ->
            adsFiles.forEach(file -> {
                // updateNestedPath must run before setName because it finds children by the
                // directory's current path and name. Example: when both change, the name step
                // moves children from "a/old" to "a/new", and the path step then finds them under
                // "a/new".
                if (Objects.equals(AdsFile.AdsFileType.DIRECTORY, file.getType())) {
                    updateNestedPath(file, Path.of(file.getPath(), name));
                }
                file.setName(name);
            })
        );

        properties.path().ifPresent(path ->
            adsFiles.forEach(file -> {
                if (Objects.equals(AdsFile.AdsFileType.DIRECTORY, file.getType())) {
                    updateNestedPath(file, Path.of(path, file.getName()));
                }
                file.setPath(path);
            })
        );

        properties.tagIds().ifPresent(tagIds -> {
            List<FileTag> tags = fileTagService.findAllByIds(tagIds)
                .stream()
                .map(FileTag::fromDomain)
                .collect(Collectors.toList());
            // Appending keeps existing tags and drops duplicates by equality; otherwise the listed
            // tags replace the current ones.
            if (properties.concatenateTags()) {
                adsFiles.forEach(adsFile -> adsFile.setTags(Stream.concat(adsFile.getTags().stream(), tags.stream()).distinct().collect(Collectors.toList())));
            } else {
                adsFiles.forEach(adsFile -> adsFile.setTags(tags));
            }
        });
        adsFilesRepository.saveAll(adsFiles);
    }

    @Transactional
    public void updateById(String id, String path, String name, List<String> tagIds) {
        // Does nothing for an unknown id. An empty or null tag list clears all tags.
        Optional<AdsFile> originalAdsFile = adsFilesRepository.findById(Long.valueOf(id));
        originalAdsFile.ifPresent((adsFile -> {
            if (AdsFile.AdsFileType.DIRECTORY.equals(adsFile.getType())) {
                updateNestedPath(adsFile, Path.of(path, name));
            }
            adsFile.setPath(path);
            adsFile.setName(name);
            adsFile.setTags(getTags(tagIds));
            adsFilesRepository.save(adsFile);
        }));
    }

    @Transactional
    public void delete(List<Long> ids) {
        // Rows are removed first and the files afterwards. An IOException becomes an
        // IllegalArgumentException, which rolls back the row deletions, but files removed in
        // earlier passes stay removed.
        adsFilesRepository.deleteAllById(ids);
        for (Long id : ids) {
            Path pathToFile = Path.of(String.format("%s/%s", rootDir, id));
            String transactionId = null;
            try {
                if (Files.exists(pathToFile)) {
                    // The size is read before deletion so the freed amount can be booked, and the
                    // booking is closed once the file is gone.
                    transactionId = diskMonitoringService.freeSpace(Files.size(pathToFile));
                    Files.deleteIfExists(pathToFile);
                    diskMonitoringService.closeTransaction(transactionId);
                }
            } catch (IOException e) {
                if (transactionId != null) {
                    diskMonitoringService.closeTransaction(transactionId);
                }
                throw new IllegalArgumentException(String.format("Can not delete the file with id %s, cause %s", id, e));
            }
        }
    }

    public Optional<AdsFile> getById(Long fileId) {
        return adsFilesRepository.findById(fileId);
    }

    private AdsFile storeExternalFile(final ExternalFileInfo fileInfo, final byte[] content) {
        // Metadata is read before saving, and the row is saved first to obtain the id that names
        // the file on disk.
        MediaFileUtil.FileMeta meta =
            MediaFileUtil.getFileMeta(content, AdsFileInfo.AdsFileType.valueOf(fileInfo.type().name()));
        AdsFile adsFile = adsFilesRepository.save(AdsFile.builder()
            .name(fileInfo.name())
            .path(fileInfo.path())
            .type(fileInfo.type())
            .source(fileInfo.source())
            .externalId(fileInfo.externalId())
            .downloadUrl(fileInfo.downloadUrl())
            .width(meta.width())
            .height(meta.height())
            .duration(meta.duration())
            .build());
        // The reservation is closed after a successful write and cancelled on IOException.
        String transactionSpaceId = diskMonitoringService.reserveSpace((long) content.length);
        try {
            Files.write(Path.of(rootDir, String.valueOf(adsFile.getId())), content);
            diskMonitoringService.closeTransaction(transactionSpaceId);
        } catch (IOException e) {
            diskMonitoringService.cancelTransaction(transactionSpaceId);
            throw new IllegalStateException("Can not store file downloaded from %s".formatted(fileInfo.downloadUrl()), e);
        }
        return adsFile;
    }

    private void uploadFileTransaction(final MultipartFile file, final String path, final Map<String, Long> saved
    ) {
        // Each upload gets its own transaction, so one failure does not roll back the others.
        transactionTemplate.executeWithoutResult(status -> {
            AdsFile adsFile =
                adsFilesRepository.save(
                    AdsFileCreator.fromRepo(adsFilesRepository).byPath(path).file().create(file));
            String fileId = adsFile.getId().toString();
            // Space is reserved for the declared upload size. On IOException or
            // IllegalStateException the reservation is cancelled, and the rethrown error rolls
            // back the row.
            String transactionSpaceId = diskMonitoringService.reserveSpace(file.getSize());
            try {
                File fileToUpload = new File(String.format("%s/%s", rootDir, fileId));
                if (!fileToUpload.exists()) {
                    Files.write(fileToUpload.toPath(), file.getBytes());
                    diskMonitoringService.closeTransaction(transactionSpaceId);
                }
                saved.put(file.getOriginalFilename(), adsFile.getId());
            } catch (IOException | IllegalStateException e) {
                diskMonitoringService.cancelTransaction(transactionSpaceId);
                throw new IllegalStateException("Can not store the file " + file.getOriginalFilename(), e);
            }
        });
    }

    private void updateNestedPath(AdsFile parentFile, Path newPath) {
        // Example: moving directory "b" at path "a" to "c/b" finds children whose path is "a/b"
        // and sets it to "c/b". A subdirectory "d" is handled first, moving its own children from
        // "a/b/d" to "c/b/d".
        String fullParentPath = Path.of(parentFile.getPath(), parentFile.getName()).toString();
        List<AdsFile> nestedFiles = adsFilesRepository.findBy(SpecificationBuilder.<AdsFile>
            create().hasField("path", new TextFilter(Set.of(fullParentPath), TextFilter.Operator.EQUALS)).build(), FluentQuery.FetchableFluentQuery::all);
        List<AdsFile> updated = new ArrayList<>();
        for (AdsFile file : nestedFiles) {
            if (AdsFile.AdsFileType.DIRECTORY.equals(file.getType())) {
                // The recursion runs before setPath because the child's old path is needed to find
                // its own children.
                updateNestedPath(file, Path.of(newPath.toString(), file.getName()));
            }
            file.setPath(newPath.toString());
            updated.add(file);
        }
        adsFilesRepository.saveAll(updated);
    }

    private List<FileTag> getTags(List<String> ids) {
        // Null or empty ids give an empty list without a lookup.
        if (CollectionUtils.isNotEmpty(ids)) {
            List<FileTagInfo> domainTags = fileTagService.findAllByIds(ids);
            return domainTags.stream().map(FileTag::fromDomain).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private void checkMaxPoolSize(final int operationLimit, final int maxThreads) {
        // Accepts limits from 1 up to maxThreads, so the defaults 30 and 50 pass, while 60 with 50
        // fails.
        if (operationLimit < MIN_SIMULTANEOUS_OPERATION) {
            throw new IllegalArgumentException("Pool size must be more %s".formatted(0));
        }
        if (operationLimit > maxThreads) {
            throw new IllegalArgumentException(
                "Pool size %d can`t be more then thread count %d".formatted(operationLimit, maxThreads));
        }
    }
}
