/*
 * Manages file tags through the tag repository and turns each entity into a FileTagInfo whose id
 * is the numeric key written as text. Reads and renames go straight to the tag repository.
 * Deletion first queries the file repository, and a tag still attached to any file is refused with
 * a business error. Each write method runs in one transaction, so the usage check and the delete
 * share it.
 */
package su.obvaza.ads.content.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import su.obvaza.ads.common.exception.BusinessError;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.util.SpecificationBuilder;
import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.entity.FileTag;
import su.obvaza.ads.content.persistance.repository.AdsFilesRepository;
import su.obvaza.ads.content.persistance.repository.FileTagRepository;
import su.obvaza.ads.content.service.domain.FileTagInfo;

@Slf4j
@Service
@AllArgsConstructor
public class FileTagService {


    private final FileTagRepository fileTagRepository;
    private final AdsFilesRepository adsFilesRepository;

    public List<FileTagInfo> findAll() {
        return fileTagRepository.findAll().stream().map(fileTag -> new FileTagInfo(String.valueOf(fileTag.getId()), fileTag.getName())).toList();
    }

    /**
     * Each id string is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
     * before any query runs. Ids that match no tag are simply absent from the result.
     */
    public List<FileTagInfo> findAllByIds(Collection<String> ids) {
        Collection<Long> idsList = new ArrayList<>();
        for (String id : ids) {
            idsList.add(Long.valueOf(id));
        }
        return fileTagRepository.findAllById(idsList).stream().map(fileTag -> new FileTagInfo(String.valueOf(fileTag.getId()), fileTag.getName())).toList();
    }

    @Transactional
    public String save(FileTagInfo fileTag) {
        FileTag saved = fileTagRepository.save(FileTag.builder().name(fileTag.name()).build());
        return StringUtils.defaultIfEmpty(String.valueOf(saved.getId()), "");
    }

    @Transactional
    public void delete(Long id) {
        // Builds a specification that matches files whose tags.id contains this id, so tag 7
        // becomes the filter value "7". Any match blocks the delete.
        boolean filesBoundToTag = adsFilesRepository.exists(SpecificationBuilder.<AdsFile>create().hasField("tags.id", new TextFilter(Set.of(String.valueOf(id)), TextFilter.Operator.CONTAINS)).build());
        if (filesBoundToTag) {
            throw new BusinessError("tagIsUsed", String.format("File tag with id %s is bound to file", id));
        }
        fileTagRepository.deleteById(id);
    }

    @Transactional
    public void update(Long id, String name) {
        // An unknown id fails with IllegalArgumentException before the rename query runs.
        if (!fileTagRepository.existsById(id)) {
            throw new IllegalArgumentException(String.format("File tag with id %s not found", id));
        }
        fileTagRepository.updateNameById(id, name);
    }
}
