/*
 * Settings payload: rsync window start and end as time strings, plus a memory quota.
 */
package su.obvaza.ads.application.rest.settings.dto;

public record SettingsDto(String syncStartTime, String syncEndTime, Long memoryQuota) {
}
