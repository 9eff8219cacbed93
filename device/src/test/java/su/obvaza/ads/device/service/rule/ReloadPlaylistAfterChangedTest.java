package su.obvaza.ads.device.service.rule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.domain.Specification;

import su.obvaza.ads.device.persistance.entity.Device;
import su.obvaza.ads.device.persistance.entity.Playlist;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.PlaylistRepository;
import su.obvaza.ads.device.service.PlaylistService;
import su.obvaza.ads.sharecontent.service.ShareContentService;

class ReloadPlaylistAfterChangedTest {

    private final DeviceRepository deviceRepository = mock(DeviceRepository.class);
    private final PlaylistRepository playlistRepository = mock(PlaylistRepository.class);
    private final ShareContentService shareContentService = mock(ShareContentService.class);

    /**
     * A failing unload must be logged and swallowed without setting the caller's interrupt flag.
     * Thread.interrupted() also clears the flag, so it cannot leak into other tests.
     */
    @Test
    void leavesTheEventThreadUninterruptedWhenAnUnloadFails() {
        when(deviceRepository.findAll(any(Specification.class))).thenReturn(List.of(Device.builder().id("d1").build()));
        when(playlistRepository.findById(7L)).thenReturn(Optional.of(Playlist.builder().id(7L).build()));
        doThrow(new IllegalStateException("the catalog is gone")).when(shareContentService).unloadPlaylist(any(), any());

        new ReloadPlaylistAfterChanged(deviceRepository, playlistRepository, shareContentService, mock(PlaylistConverter.class))
                .handle(new PlaylistService.PlaylistChanged(7L));

        assertThat(Thread.interrupted()).isFalse();
    }
}
