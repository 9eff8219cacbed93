/*
 * REST resource under /settings. Reading returns the rsync active window and the total disk space.
 * Patching, allowed for admins only, replaces the rsync window using ISO time strings.
 */
package su.obvaza.ads.application.rest.settings;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.application.rest.settings.dto.SettingsDto;
import su.obvaza.ads.content.service.DiskMonitoringService;
import su.obvaza.ads.sharecontent.service.rsync.RsyncScheduler;

@RequiredArgsConstructor
@RestController
@RequestMapping("/settings")
public class SettingsController {

    private final RsyncScheduler rsyncScheduler;
    private final DiskMonitoringService diskMonitoringService;

    @GetMapping
    public SettingsDto getSettings() {
        // Times go out in ISO local form, so a 14:05 start is sent as "14:05:00"; memoryQuota
        // carries the total disk space.
        return new SettingsDto(
                rsyncScheduler.getStartTime().format(DateTimeFormatter.ISO_LOCAL_TIME),
                rsyncScheduler.getEndTime().format(DateTimeFormatter.ISO_LOCAL_TIME),
                diskMonitoringService.getTotalSpace()
        );
    }

    @PatchMapping()
    @PreAuthorize("hasRole('ADMIN')")
    public void patchSettings(@RequestBody SettingsDto settingsDto) {
        // A null or missing time field is passed on as null, and text such as "14:05" parses to
        // 14:05. Unparseable text throws DateTimeParseException before the scheduler is called.
        // memoryQuota is ignored here.
        rsyncScheduler.setActiveWindow(
                Optional.ofNullable(settingsDto.syncStartTime()).map(LocalTime::parse).orElse(null),
                Optional.ofNullable(settingsDto.syncEndTime()).map(LocalTime::parse).orElse(null)
        );
    }
}
