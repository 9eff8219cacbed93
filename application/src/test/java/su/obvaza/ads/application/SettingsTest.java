/*
 * Checks over HTTP sessions that only an admin may change the sync window, that an empty patch
 * brings the start time back to midnight, and that a disk quota shows up in both disk usage and
 * settings. Each test ends by setting back what it changed.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class SettingsTest extends ApplicationTest {

    @Test
    void anAdminChangesTheSyncWindowAndAMarketerMayNot() {
        Session admin = signIn("admin");
        assertThat(admin.send("PATCH", "/settings", "{\"syncStartTime\":\"02:30:00\",\"syncEndTime\":\"21:00:00\"}").status()).isEqualTo(200);

        assertThat(admin.get("/settings").json().path("syncStartTime").asText()).isEqualTo("02:30:00");
        assertThat(admin.get("/settings").json().path("syncEndTime").asText()).isEqualTo("21:00:00");
        assertThat(signIn("marketer").send("PATCH", "/settings", "{\"syncStartTime\":\"03:00:00\"}").status()).isEqualTo(403);

        // The empty body names no field, yet the start time reads 00:00:00 afterwards.
        admin.send("PATCH", "/settings", "{}");
        assertThat(admin.get("/settings").json().path("syncStartTime").asText()).isEqualTo("00:00:00");
    }

    @Test
    void anAdminSetsTheDiskQuota() {
        Session admin = signIn("admin");
        assertThat(admin.send("PATCH", "/maintenance/disk/quota?value=123456789", null).status()).isEqualTo(200);

        assertThat(admin.get("/maintenance/disk/usage").json().path("totalSpace").asLong()).isEqualTo(123456789L);
        assertThat(admin.get("/settings").json().path("memoryQuota").asLong()).isEqualTo(123456789L);
        // Puts the quota back to the larger value once the checks are done.
        admin.send("PATCH", "/maintenance/disk/quota?value=10737418240", null);
    }
}
