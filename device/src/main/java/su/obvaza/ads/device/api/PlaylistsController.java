/*
 * Handles playlists under /playlists. ADMIN and MARKETER can delete, create, replace and list them
 * page by page. A placeholder file can be uploaded only by admins but downloaded by both roles.
 * Playlist ids travel as strings in the API and are parsed to Long before they reach
 * PlaylistService. Listing can attach per-playlist unloading statistics on request, and the
 * placeholder download streams whichever file PlaceholderService currently points to.
 */
package su.obvaza.ads.device.api;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import su.obvaza.ads.common.filter.Pagination;
import su.obvaza.ads.device.api.dto.PlaylistDto;
import su.obvaza.ads.device.api.dto.PlaylistPageResponse;
import su.obvaza.ads.device.service.PlaceholderService;
import su.obvaza.ads.device.service.PlaylistPageData;
import su.obvaza.ads.device.service.PlaylistService;
import su.obvaza.ads.device.service.filter.PlaylistFilter;
import su.obvaza.ads.device.service.sorting.PlaylistSorting;

@RestController
@RequestMapping("/playlists")
@RequiredArgsConstructor
public class PlaylistsController {
    private final PlaylistService playlistService;
    private final PlaceholderService placeholderService;

    @DeleteMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void delete(@RequestParam List<String> ids) {
        // All ids are parsed with Long.valueOf before the service is called, so a single
        // non-numeric id throws NumberFormatException and nothing is deleted.
        playlistService.deletePlaylist(ids.parallelStream().map(Long::valueOf).toList());
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public String postPlaylist(@RequestBody PlaylistDto playlist) {
        // The new playlist's id is returned as text, matching the string ids used elsewhere in
        // this API.
        return String.valueOf(playlistService.createPlaylist(playlist.toDomain()));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public void putPlaylist(@PathVariable String id, @RequestBody PlaylistDto playlistDto) {
        // A non-numeric path id fails here with NumberFormatException before the service is
        // reached.
        playlistService.editPlaylist(Long.valueOf(id), playlistDto.toDomain());
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public PlaylistPageResponse getPlaylists(
            @ParameterObject @Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) PlaylistFilter filter,
            @ParameterObject @Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) PlaylistSorting sort,
            @ParameterObject @Parameter(explode = Explode.TRUE, style = ParameterStyle.DEEPOBJECT) Pagination pagination,
            @RequestParam(required = false, defaultValue = "false") Boolean withState
    ) {
        PlaylistPageData playlistPageData = playlistService.getPlaylists(filter, sort, pagination);

        // withState defaults to false. Only when it is true are statistics computed, and then only
        // for the playlists on the current page.
        if (Boolean.TRUE.equals(withState)) {
            // The stats are keyed by playlist id. For each playlist, the left and right values of
            // its pair become the two extra arguments of fromDomain, which otherwise receive null
            // and null.
            Map<Long, Pair<Long, Long>> stats = playlistService.calculateUnloadingStatistics(playlistPageData.content());

            return new PlaylistPageResponse(
                    playlistPageData.content()
                            .parallelStream()
                            .map(pl -> PlaylistDto.fromDomain(pl, stats.get(pl.getId()).getLeft(), stats.get(pl.getId()).getRight()))
                            .toList(),
                    playlistPageData.totalElements()
            );
        }

        return new PlaylistPageResponse(
                playlistPageData.content()
                        .parallelStream()
                        .map(pl -> PlaylistDto.fromDomain(pl, null, null))
                        .toList(),
                playlistPageData.totalElements()
        );
    }

    @PutMapping(value = "/placeholder", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public void setPlaceholder(
        @RequestPart("files") MultipartFile file
    ) throws IOException {
        // The multipart part is named files, but a single file is bound.
        placeholderService.setPlaceholder(file);
    }

    @GetMapping("/placeholder")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public ResponseEntity<Resource> getPlaceholder() throws IOException {
        // The service supplies the path. The response is built only if that file exists and is
        // readable; otherwise a 404 with no body is returned.
        Path pathToPlaceholder = placeholderService.getCurrentPlaceholder();
        UrlResource resource = new UrlResource(pathToPlaceholder.toUri());

        if (resource.exists() && resource.isReadable()) {
            // Files.probeContentType guesses the content type from the file and may return null,
            // in which case the generic application/octet-stream is sent.
            String contentTypeFromExtension = Files.probeContentType(pathToPlaceholder);
            String contentType = contentTypeFromExtension != null ?
                    contentTypeFromExtension : "application/octet-stream";

            // inline lets a browser display the file instead of saving it, and the filename is
            // encoded as UTF-8 so non-ASCII names survive in the header.
            ContentDisposition contentDisposition = ContentDisposition.builder("inline")
                    .filename(resource.getFilename(), StandardCharsets.UTF_8).build();

            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType))
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                    .body(resource);
        }

        return ResponseEntity.notFound().build();
    }
}
