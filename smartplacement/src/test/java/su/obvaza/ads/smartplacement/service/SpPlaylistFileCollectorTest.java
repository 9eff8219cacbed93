/*
 * Tests how SpPlaylistFileCollector turns content entries into playlist files grouped by
 * PlaylistSize. The mocked SpFileService resolves each url to a stored AdsFile, and the mocked
 * sync log collects an error type for each skipped or doubtful entry. In SpFieldsDto the first
 * slot takes an image for size S and the second an image for size M. The tests put videos only in
 * the last two slots, and a video in the fourth lands in M. Files keep the order of their content.
 */
package su.obvaza.ads.smartplacement.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.ads.content.persistance.entity.AdsFile;
import su.obvaza.ads.content.persistance.entity.AdsFile.AdsFileType;
import su.obvaza.ads.device.integration.cashserver.CsShopDto;
import su.obvaza.ads.device.persistance.entity.PlaylistFile;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpContentDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldDto;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpFieldsDto;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;

class SpPlaylistFileCollectorTest {

    private static final CsShopDto SHOP = new CsShopDto("shop-1", "S001", "Shop", null, null);

    private final SpFileService fileService = mock(SpFileService.class);
    private final SpSyncLogService syncLog = mock(SpSyncLogService.class);
    private final SpPlaylistFileCollector collector = new SpPlaylistFileCollector(fileService, syncLog);

    {
        // The collector is built with new, so the image duration is written into its field; 10 is
        // the duration expected for images below.
        ReflectionTestUtils.setField(collector, "imageDuration", 10);
    }

    @Test
    void takesImagesForTheirSetDurationAndVideosForTheirOwnInContentOrder() {
        file("m.png", AdsFileType.IMAGE, 1L, null);
        file("s.png", AdsFileType.IMAGE, 2L, null);
        file("m.mp4", AdsFileType.VIDEO, 3L, 4.2);
        // A duration of -1.0 stands for an unknown video length in this test.
        file("raw.mp4", AdsFileType.VIDEO, 4L, -1.0);

        Map<PlaylistSize, List<PlaylistFile>> files = collector.collect(List.of(
                content("image", new SpFieldsDto(field("s.png"), field("m.png"), null, null)),
                content("video", new SpFieldsDto(null, null, null, field("m.mp4"))),
                content("raw", new SpFieldsDto(null, null, null, field("raw.mp4")))), SHOP, "run");

        // Images take the set 10. A video of 4.2 s gets 5, so its length is rounded up, not to
        // nearest. The video of unknown length falls back to 10 and logs UNKNOWN_DURATION.
        assertThat(files.get(PlaylistSize.M)).extracting(PlaylistFile::getFileId, PlaylistFile::getDuration)
                .containsExactly(tuple(1L, 10), tuple(3L, 5),
                        tuple(4L, 10));
        assertThat(files.get(PlaylistSize.S)).extracting(PlaylistFile::getFileId).containsExactly(2L);
        assertThat(errorTypes()).containsExactly("UNKNOWN_DURATION");
    }

    @Test
    void skipsContentWithBothOrNeitherKindAndFilesThatCanNotBeHad() {
        // A left value is a failed resolution, so broken.png must be skipped with FILE_ERROR. Its
        // type argument is matched by any(), unlike in file().
        when(fileService.resolveFile(anyString(), eq("broken.png"), any())).thenReturn(Either.left("Response code is 404"));
        file("ok.png", AdsFileType.IMAGE, 7L, null);

        // "both" holds an image in the second slot and a third-slot field, which the test name
        // calls the two kinds together; "none" has no field at all.
        Map<PlaylistSize, List<PlaylistFile>> files = collector.collect(List.of(
                content("both", new SpFieldsDto(null, field("a.png"), field("b.mp4"), null)),
                content("none", new SpFieldsDto(null, null, null, null)),
                content("broken", new SpFieldsDto(null, field("broken.png"), null, null)),
                content("ok", new SpFieldsDto(null, field("ok.png"), null, null))), SHOP, "run");

        assertThat(files.get(PlaylistSize.M)).extracting(PlaylistFile::getFileId).containsExactly(7L);
        // Errors come in content order: "both" and "none" are invalid content, then the broken
        // file.
        assertThat(errorTypes()).containsExactly("INVALID_CONTENT", "INVALID_CONTENT", "FILE_ERROR");
    }

    private void file(String url, AdsFileType type, Long id, Double duration) {
        AdsFile file = AdsFile.builder().id(id).type(type).duration(duration).build();
        // A right value carrying a downloaded file is a successful resolution of this exact url
        // and type.
        when(fileService.resolveFile(anyString(), eq(url), eq(type))).thenReturn(Either.right(SpResolvedFile.downloaded(file)));
    }

    private static SpContentDto content(String id, SpFieldsDto fields) {
        return new SpContentDto(id, "format", fields);
    }

    private static SpFieldDto field(String url) {
        return new SpFieldDto("file", url);
    }

    private List<String> errorTypes() {
        ArgumentCaptor<SpSyncLog> entries = ArgumentCaptor.forClass(SpSyncLog.class);
        // atLeast(0) captures every error call without requiring any.
        verify(syncLog, atLeast(0)).error(entries.capture());
        return entries.getAllValues().stream().map(SpSyncLog::getErrorType).toList();
    }
}
