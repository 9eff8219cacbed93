/*
 * REST controller under /ads-files for listing, bulk editing, uploading, creating directories for,
 * editing and deleting ad files, each handler gated by the same ADMIN-or-MARKETER role expression.
 * Every handler does only light input shaping and then delegates to AdsFileService, which holds
 * all state. Outgoing domain AdsFileInfo objects are mapped to AdsFileResponse. The bulk patch
 * takes a raw JSON map and passes it through MapToEditPropertiesConverter, so a missing key stays
 * distinct from a key sent as null.
 */
package su.obvaza.ads.content.api;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.content.api.converter.MapToEditPropertiesConverter;
import su.obvaza.ads.content.api.dto.AdsFileEditRequest;
import su.obvaza.ads.content.api.dto.AdsFileResponse;
import su.obvaza.ads.content.api.dto.CreateDirectoryRequest;
import su.obvaza.ads.content.service.AdsFileFilter;
import su.obvaza.ads.content.service.AdsFileService;
import su.obvaza.ads.content.service.GroupEditPropertiesAdsFiles;
import su.obvaza.ads.content.service.domain.AdsFileInfo;

@RestController
@RequestMapping("/ads-files")
@RequiredArgsConstructor
public class AdsFileEndpoint {

    private static final String ROLE_ADMIN_OR_MARKETER = "hasAnyRole('ADMIN', 'MARKETER')";

    private final AdsFileService adsFileService;

    /**
     * The springdoc annotations only shape the OpenAPI description. Spring binds the query
     * parameters onto AdsFileFilter's properties as a plain model object.
     */
    @GetMapping
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public List<AdsFileResponse> getAdsFiles(@ParameterObject @Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) AdsFileFilter filter) {
        List<AdsFileInfo> adsFilesList = adsFileService.getAdsFiles(filter);
        // The stream is parallel, but toList keeps encounter order, so responses come back in the
        // order the service returned them.
        return adsFilesList.parallelStream().map(AdsFileResponse::fromDomain).toList();
    }

    /**
     * The body is an untyped map rather than a DTO so that key presence carries meaning. The ids
     * stay strings and go to the service unparsed.
     */
    @PatchMapping
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public void patchAdsFiles(@RequestParam("ids") List<String> ids,
                              @RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(description = """
                                      tagIds - String[]
                                      name - String
                                      path - String
                                      """) Map<String, Object> properties) {
        GroupEditPropertiesAdsFiles filesProperties = MapToEditPropertiesConverter.fromMap(properties);
        adsFileService.editAdsFilesProperties(ids, filesProperties);
    }

    /**
     * The varargs parts are wrapped with List.of, which throws on a null element. The service's
     * Map<String, Long> is returned unchanged as JSON.
     */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public Map<String, Long> saveFiles(
            @RequestParam("path") String path,
            @RequestPart("files") MultipartFile... document) {
        return adsFileService.uploadFile(List.of(document), path);
    }

    @PostMapping("/directories")
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public String postAdsDirectory(@RequestBody CreateDirectoryRequest request) {
        // StringUtils.isEmpty is true for null and "" but false for whitespace, so a path of " "
        // passes this check. The same holds for the name check below.
        if (StringUtils.isEmpty(request.path())) {
            throw new IllegalArgumentException("Directory path must not be null");
        }
        if (StringUtils.isEmpty(request.name())) {
            throw new IllegalArgumentException("Directory name must not be null");
        }
        // The directory is described through the AdsFileInfo.directory factory, and the service's
        // string result is returned as the response body.
        AdsFileInfo directoryInfo = AdsFileInfo.directory(request.name(), request.path());
        return adsFileService.createNewDirectory(directoryInfo);
    }

    /**
     * The id stays a string here, while delete parses its ids to Long. How path, name and tagIds
     * are applied, including nulls, is decided by updateById.
     */
    @PutMapping("/{id}")
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public void editAdsFile(@PathVariable String id, @RequestBody AdsFileEditRequest adsFileEditRequest) {
        adsFileService.updateById(id, adsFileEditRequest.path(), adsFileEditRequest.name(), adsFileEditRequest.tagIds());
    }

    @DeleteMapping
    @PreAuthorize(ROLE_ADMIN_OR_MARKETER)
    public void deleteAdsFiles(@RequestParam List<String> ids) {
        // Every id is parsed before delete is called, so one non-numeric id throws
        // NumberFormatException and nothing in the batch is deleted.
        adsFileService.delete(ids.stream().map(Long::valueOf).toList());
    }

}
