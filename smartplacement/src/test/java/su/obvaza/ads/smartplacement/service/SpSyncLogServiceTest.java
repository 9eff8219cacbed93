/*
 * Tests that SpSyncLogService cleans up old records by run rather than by entry. Four entries
 * carry the run ids first, first, second and none, and exactly two calls to deleteCreatedBefore
 * are expected for them.
 */
package su.obvaza.ads.smartplacement.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.ads.smartplacement.integration.smartplacement.SpSecretMasker;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.repository.SpSyncLogRepository;
import su.obvaza.ads.smartplacement.persistance.repository.SpSyncLogWriter;

class SpSyncLogServiceTest {

    @Test
    void cleansOldRecordsOnceARun() {
        SpSyncLogRepository repository = mock(SpSyncLogRepository.class);
        SpSyncLogService service = new SpSyncLogService(repository, mock(SpSyncLogWriter.class), new SpSecretMasker("", ""));
        // The service is built with new, so its retention and buffer settings are written into its
        // fields.
        ReflectionTestUtils.setField(service, "retentionDays", 60);
        ReflectionTestUtils.setField(service, "maxBuffered", 1000);

        service.info(SpSyncLog.builder().runId("first").message("a").build());
        service.error(SpSyncLog.builder().runId("first").message("b").build());
        service.info(SpSyncLog.builder().runId("second").message("c").build());
        service.info(SpSyncLog.builder().message("no run").build());

        verify(repository, times(2)).deleteCreatedBefore(any());
    }
}
