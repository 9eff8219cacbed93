/*
 * Used and total disk space as primitive longs, in the units DiskMonitoringService reports.
 */
package su.obvaza.ads.content.api.dto;

public record DiskUsageResponse(long usageSpace, long totalSpace) {
}
