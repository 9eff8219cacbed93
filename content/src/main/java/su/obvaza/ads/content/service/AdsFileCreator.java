/*
 * Builds AdsFile entities for one target path, giving each a name that does not clash with
 * existing rows. A shared instance from fromRepo hands out a TemplateFactory per path. The factory
 * yields either a file template, which returns an unsaved entity with media metadata read from an
 * upload, or a directory template, which saves a new directory row. Files get a copy label before
 * the extension, and directories get a numbered "(n)" suffix chosen under a per-path lock.
 */
package su.obvaza.ads.content.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.util.SpecificationBuilder;
import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.repository.AdsFilesRepository;
import su.obvaza.ads.content.service.domain.AdsFileInfo;
import su.obvaza.ads.content.util.MediaFileUtil;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class AdsFileCreator {

    private final AdsFilesRepository adsFilesRepository;
    public static final AtomicReference<AdsFileCreator> INSTANCE = new AtomicReference<>();

    /**
     * Creates the shared instance on first use. compareAndSet lets only one of several racing
     * callers install its object, and the repository argument of every later call is ignored.
     */
    public static AdsFileCreator fromRepo(AdsFilesRepository adsFilesRepository) {
        if (INSTANCE.get() == null) {
            INSTANCE.compareAndSet(null, new AdsFileCreator(adsFilesRepository));
        }
        return INSTANCE.get();
    }

    public TemplateFactory byPath(String path) {
        return new TemplateFactory(path, adsFilesRepository);
    }

    @AllArgsConstructor
    public static class TemplateFactory {
        final String path;
        private final AdsFilesRepository adsFilesRepository;

        public AdsFileTemplate file() {
            return new AdsFileTemplate(path, adsFilesRepository);
        }

        public AdsDirectoryTemplate directory() {
            return new AdsDirectoryTemplate(path, adsFilesRepository);
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class AdsFileTemplate {
        private static final String COPY_FILE_LABEL = "_копия";
        private final String path;
        private final AdsFilesRepository adsFilesRepository;

        /**
         * Returns an unsaved entity for the caller to save. The type is derived from the chosen
         * name, and width, height and duration are set only for images and videos, whose bytes are
         * read fully into memory.
         */
        public AdsFile create(final MultipartFile multipartFile) {
            AdsFile adsFile = new AdsFile();
            adsFile.setPath(path);
            adsFile.setName(makeTheNameUnique(multipartFile.getOriginalFilename()));
            AdsFileInfo.AdsFileType type = AdsFileInfo.AdsFileType.fromMimeType(adsFile.getName());
            adsFile.setType(AdsFile.AdsFileType.valueOf(type.name()));

            if (Set.of(AdsFileInfo.AdsFileType.IMAGE, AdsFileInfo.AdsFileType.VIDEO).contains(type)) {
                byte[] content;
                try {
                    content = multipartFile.getBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException("Can not read the uploaded file " + multipartFile.getOriginalFilename(), e);
                }
                MediaFileUtil.FileMeta meta = MediaFileUtil.getFileMeta(content, type);
                adsFile.setWidth(meta.width());
                adsFile.setHeight(meta.height());
                adsFile.setDuration(meta.duration());
            }
            return adsFile;
        }

        private String makeTheNameUnique(final String name) {
            // A null or empty upload name becomes "unknown", and each pass of the loop runs one
            // existence query on name and path together.
            String fileName = StringUtils.defaultIfEmpty(name, "unknown");
            // a copy of a copy gets the label once more, until the name is free
            while (adsFilesRepository.exists(SpecificationBuilder
                .<AdsFile>create()
                .hasField("name", new TextFilter(Collections.singleton(fileName), TextFilter.Operator.EQUALS))
                .hasField("path", new TextFilter(Collections.singleton(path), TextFilter.Operator.EQUALS))
                .build()
            )) {
                // The label goes before the last dot only, so "clip.tar.gz" becomes
                // "clip.tar_копия.gz".
                int index = fileName.lastIndexOf(".");
                // no extension: the label goes at the end
                if (index < 0) {
                    index = fileName.length();
                }
                fileName = fileName.substring(0, index) + COPY_FILE_LABEL + fileName.substring(index);
            }
            return fileName;
        }
    }

    @RequiredArgsConstructor
    public static class AdsDirectoryTemplate {
        /**
         * Matches any text followed by a number in parentheses at the end, such as "(3)" or "draft
         * (12)", and captures the digits in group 2.
         */
        private static final Pattern NAME_PATTERN = Pattern.compile("^(.*?)\\s*\\((\\d+)\\)$");
        private static final ConcurrentHashMap<String, ReentrantLock> pathLocks = new ConcurrentHashMap<>();

        private final String path;
        private final AdsFilesRepository repository;

        /**
         * Saves and returns the new directory row. A free name is used as is, without taking the
         * lock; otherwise the suffix search and the save both run while the lock for this path is
         * held.
         */
        public AdsFile create(String dirName) {
            if (!repository.existsByPathAndName(path, dirName)) {
                AdsFile adsFile = AdsFile.builder().name(dirName).path(path).type(AdsFile.AdsFileType.DIRECTORY).build();
                return repository.save(adsFile);
            }
            // name is taken: add a numeric suffix "(n)" one above the highest existing one
            ReentrantLock lock = pathLocks.computeIfAbsent(path, k -> new ReentrantLock());
            lock.lock();
            try {
                int maxNumber = findMaxSuffixNumber(path, dirName);
                AdsFile adsFile = AdsFile.builder().name("%s (%s)".formatted(dirName, maxNumber + 1)).path(path).type(AdsFile.AdsFileType.DIRECTORY).build();
                return repository.save(adsFile);
            } finally {
                lock.unlock();
                // Removes the map entry only if it still holds this lock, so the map does not keep
                // one entry for every path ever used.
                pathLocks.remove(path, lock);
            }
        }

        private int findMaxSuffixNumber(String path, String baseName) {
            // Example: base "Docs" with rows "Docs", "Docs (2)" and "Docs (5)" gives 5, so the new
            // directory is "Docs (6)". With only "Docs" present the result is 0 and the name
            // becomes "Docs (1)".
            List<String> similarNames = repository.findNameByPathAndNameStartingWith(path, baseName);
            return similarNames.stream()
                .map(name -> extractSuffixNumber(name, baseName))
                .flatMap(Optional::stream)
                .max(Integer::compareTo)
                .orElse(0);
        }

        private Optional<Integer> extractSuffixNumber(String fullName, String baseName) {
            if (!fullName.startsWith(baseName)) {
                return Optional.empty();
            }
            // Example: full name "Docs (2)" with base "Docs" leaves "(2)" after trim, which
            // matches and yields 2. "Docs copy" leaves "copy", which does not match.
            String suffix = fullName.substring(baseName.length()).trim();
            Matcher matcher = NAME_PATTERN.matcher(suffix);
            if (matcher.matches()) {
                try {
                    return Optional.of(Integer.parseInt(matcher.group(2)));
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }
    }
}
