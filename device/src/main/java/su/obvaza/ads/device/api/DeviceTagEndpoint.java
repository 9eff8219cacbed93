/*
 * Exposes create, read, update and delete operations for device tags under /device-tags, open to
 * both the ADMIN and MARKETER roles. Each method delegates straight to DeviceService. Reads are
 * mapped to TagDto, creation returns only the new tag's id, and edits convert the request into a
 * domain object before the call.
 */
package su.obvaza.ads.device.api;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.device.api.dto.CreateTagRequest;
import su.obvaza.ads.device.api.dto.TagDto;
import su.obvaza.ads.device.api.dto.TagEditRequest;
import su.obvaza.ads.device.service.DeviceService;

@RestController
@RequiredArgsConstructor
public class DeviceTagEndpoint {
    private final DeviceService deviceService;

    @GetMapping("/device-tags")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<TagDto> getDeviceTags() {
        // toList keeps the service order even though the mapping runs in parallel.
        return deviceService.getTags()
                .parallelStream()
                .map(TagDto::fromDomain)
                .toList();
    }

    @PostMapping("/device-tags")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public String postDeviceTag(@RequestBody CreateTagRequest createTagRequest) {
        // The body is reduced to its name, and the response body is the new tag's id as plain
        // text.
        return deviceService.createNewTag(createTagRequest.name()).getTagId();
    }

    @DeleteMapping("/device-tags/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void deleteDeviceTagById(@PathVariable String id) {
        // The path id goes to the service unchanged; nothing here checks whether the tag exists.
        deviceService.deleteTag(id);
    }

    @PutMapping("/device-tags/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void putDevice(@PathVariable String id, @RequestBody TagEditRequest tagEditRequest) {
        deviceService.editTag(id, tagEditRequest.toDomain());
    }
}
