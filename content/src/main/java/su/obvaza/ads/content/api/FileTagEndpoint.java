/*
 * REST controller under /file-tags for listing, creating, renaming and deleting file tags, each
 * handler requiring ADMIN or MARKETER. Handlers convert between FileTagDto and FileTagInfo and
 * delegate to FileTagService. Path ids are parsed with Long.valueOf in the handler, so a
 * non-numeric id fails before reaching the service.
 */
package su.obvaza.ads.content.api;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.content.api.dto.FileTagDto;
import su.obvaza.ads.content.service.FileTagService;
import su.obvaza.ads.content.service.domain.FileTagInfo;

@RestController
@RequestMapping("/file-tags")
@RequiredArgsConstructor
public class FileTagEndpoint {

    /**
     * This expression duplicates the one in AdsFileEndpoint, so a change to tag access must be
     * made here as well.
     */
    private static final String ROLE_ADMIN_OR_MARKETER = "hasAnyRole('ADMIN', 'MARKETER')";
    private final FileTagService fileTagService;

    @GetMapping
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public List<FileTagDto> getFileTags() {
        List<FileTagInfo> fileTags = fileTagService.findAll();
        // Parallel mapping still yields a list in findAll's order.
        return fileTags.parallelStream().map(FileTagDto::fromDomain).toList();
    }

    @PostMapping
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public String saveFileTag(@RequestBody FileTagDto fileTag) {
        // The whole DTO, including any client-supplied id, is converted by FileTagInfo.fromDto.
        // The service's string result is returned as the body.
        return fileTagService.save(FileTagInfo.fromDto(fileTag));
    }

    @PutMapping("/{id}")
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public void editFileTag(@PathVariable String id, @RequestBody FileTagDto fileTag) {
        // Only name is taken from the body. The id in the path wins, and any id inside the body is
        // ignored.
        fileTagService.update(Long.valueOf(id), fileTag.name());
    }

    @DeleteMapping("/{id}")
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public void deleteFileTag(@PathVariable String id) {
        // Long.valueOf throws NumberFormatException for an id such as "abc".
        fileTagService.delete(Long.valueOf(id));
    }

}
