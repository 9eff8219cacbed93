/*
 * Exposes disk usage and total space read from DiskMonitoringService, and lets only ADMIN change
 * the total through the quota endpoint. Reading needs ADMIN or MARKETER.
 */
package su.obvaza.ads.content.api;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.content.api.dto.DiskUsageResponse;
import su.obvaza.ads.content.service.DiskMonitoringService;

@RestController
@RequestMapping("/maintenance")
@RequiredArgsConstructor
public class MaintenanceEndpoint {

    private final DiskMonitoringService diskMonitoringService;

    @GetMapping("/disk/usage")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public DiskUsageResponse diskUsage() {
        // Usage and total come from two separate calls, so they are not read as one atomic
        // snapshot.
        return new DiskUsageResponse(diskMonitoringService.getUsageSpace(), diskMonitoringService.getTotalSpace());
    }

    @PatchMapping("/disk/quota")
    @PreAuthorize("hasRole('ADMIN')")
    public void setQuota(@RequestParam Long value) {
        diskMonitoringService.setTotalSpace(value);
    }

}
