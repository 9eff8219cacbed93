/*
 * Collects synchronization log entries in memory and writes them to the database in batches, after
 * masking secrets and truncating fields to their column limits. Callers only add entries, and a
 * queue with a separate counter holds them until a flush. A flush runs on a background daemon
 * thread at a fixed delay, on the caller's thread when the buffer reaches its limit, and once more
 * at shutdown, with a lock serializing these runs. An entry whose run id differs from the previous
 * one also triggers deletion of entries older than the retention period.
 */
package su.obvaza.ads.smartplacement.service;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.ads.common.time.TimeProvider;
import su.obvaza.ads.smartplacement.integration.smartplacement.SpSecretMasker;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLogLevel;
import su.obvaza.ads.smartplacement.persistance.entity.SpSyncStage;
import su.obvaza.ads.smartplacement.persistance.repository.SpSyncLogRepository;
import su.obvaza.ads.smartplacement.persistance.repository.SpSyncLogWriter;

@Service
@RequiredArgsConstructor
@Slf4j
public class SpSyncLogService {

    /**
     * Property placeholders with defaults of 60 days retention, a 5-second flush delay and 10000
     * buffered entries.
     */
    public static final String RETENTION_DAYS_PROPERTY =
        "${smart-placement.sync-log.retention.days:60}";
    public static final String FLUSH_INTERVAL_PROPERTY =
        "${smart-placement.sync-log.flush-interval.seconds:5}";
    public static final String MAX_BUFFERED_PROPERTY =
        "${smart-placement.sync-log.max-buffered:10000}";

    private static final String FLUSH_THREAD_NAME = "sp-sync-log-flush";
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

    private final SpSyncLogRepository syncLogRepository;
    private final SpSyncLogWriter syncLogWriter;
    private final SpSecretMasker secretMasker;

    /**
     * Null, zero or a negative value disables the retention cleanup.
     */
    @Value(RETENTION_DAYS_PROPERTY)
    private Integer retentionDays;

    /**
     * Zero or less means no background thread; entries are then written only when the buffer fills
     * or at shutdown.
     */
    @Value(FLUSH_INTERVAL_PROPERTY)
    private long flushIntervalSeconds;

    /**
     * Reaching this count flushes on the writing thread, e.g. with 10000 the 10000th buffered
     * entry triggers a synchronous batch insert; with zero or less every write flushes.
     */
    @Value(MAX_BUFFERED_PROPERTY)
    private int maxBuffered;

    private final Queue<SpSyncLog> buffer = new ConcurrentLinkedQueue<>();
    /**
     * ConcurrentLinkedQueue.size() traverses all nodes, so the count is kept here instead; it is
     * raised after the add, so it can briefly trail the queue.
     */
    private final AtomicInteger bufferedCount = new AtomicInteger();
    /**
     * Serializes flushes from the background thread, size-triggered writes and shutdown, so only
     * one batch insert runs at a time.
     */
    private final ReentrantLock flushLock = new ReentrantLock();
    /**
     * Stays null when the flush interval disables the background thread.
     */
    private ScheduledExecutorService flusher;

    /** Run id most recently used by {@link #cleanUpOncePerRun(String)}. */
    private final AtomicReference<String> lastCleanedRunId = new AtomicReference<>();

    public void info(SpSyncLog entry) {
        write(SpSyncLogLevel.INFO, entry);
    }

    public void error(SpSyncLog entry) {
        write(SpSyncLogLevel.ERROR, entry);
    }

    /**
     * Writes the given record with {@link SpSyncLogLevel#ERROR} level and attaches the full
     * stack trace of the cause.
     */
    public void error(SpSyncLog entry, Throwable cause) {
        if(cause != null) {
            // An error type already set by the caller wins; otherwise the exception's simple class
            // name is used, e.g. "IOException".
            entry.setErrorType(StringUtils.defaultIfBlank(entry.getErrorType(), cause.getClass().getSimpleName()));
            entry.setExceptionText(ExceptionUtils.getStackTrace(cause));
        }
        write(SpSyncLogLevel.ERROR, entry);
    }

    /**
     * Writes all the buffered records to the database in a single batch.
     * Called periodically in background, when the buffer is full and on shutdown.
     * In case of a database failure all the records are dumped to the application log as the
     * very last resort, but the writer keeps working.
     */
    public void flush() {
        flushLock.lock();
        try {
            List<SpSyncLog> batch = drain();
            if(batch.isEmpty()) {
                return;
            }

            try {
                syncLogWriter.insertAll(batch);
            } catch(RuntimeException e) {
                log.error("Can not write {} SmartPlacement sync log record(s), dumping them to the application log", batch.size(), e);
                batch.forEach(entry -> log.error("Lost sync log record: {} {} {}", entry.getLevel(), entry.getStage(), entry.getMessage()));
            }
        } finally {
            flushLock.unlock();
        }
    }

    private List<SpSyncLog> drain() {
        // The limit is a snapshot of the counter, so entries added during the drain wait for the
        // next flush instead of growing this batch; the counter is then lowered by exactly the
        // number taken.
        int limit = bufferedCount.get();
        List<SpSyncLog> batch = new ArrayList<>(limit);
        while(batch.size() < limit) {
            SpSyncLog entry = buffer.poll();
            if(entry == null) {
                break;
            }
            batch.add(entry);
        }
        bufferedCount.addAndGet(-batch.size());
        return batch;
    }

    private void write(SpSyncLogLevel level, SpSyncLog entry) {
        try {
            // Cleanup may write its own entry through info, which re-enters here but returns at
            // once because the run id is already recorded.
            cleanUpOncePerRun(entry.getRunId());

            entry.setLevel(level);
            // The timestamp is taken at write time, so it reflects when the event happened rather
            // than when the batch was flushed up to one interval later.
            entry.setCreatedAt(TimeProvider.nowLocalDateTime());
            // A null message becomes an empty string before masking, and masking comes before
            // truncation; StringUtils.abbreviate cuts an over-long value to the limit with a
            // trailing "...", e.g. a 15-character value with limit 10 becomes its first 7
            // characters plus "...".
            entry.setMessage(StringUtils.abbreviate(secretMasker.mask(StringUtils.defaultString(entry.getMessage())),
                                                    SpSyncLog.MESSAGE_MAX_LENGTH));
            entry.setExceptionText(StringUtils.abbreviate(secretMasker.mask(entry.getExceptionText()),
                                                          SpSyncLog.EXCEPTION_MAX_LENGTH));
            entry.setEndpoint(StringUtils.abbreviate(secretMasker.mask(entry.getEndpoint()),
                                                     SpSyncLog.ENDPOINT_MAX_LENGTH));
            entry.setContentId(StringUtils.abbreviate(entry.getContentId(), SpSyncLog.CONTENT_ID_MAX_LENGTH));
            entry.setExternalId(StringUtils.abbreviate(entry.getExternalId(), SpSyncLog.EXTERNAL_ID_MAX_LENGTH));
            entry.setShopId(StringUtils.abbreviate(entry.getShopId(), SpSyncLog.SHOP_ID_MAX_LENGTH));
            entry.setShopCode(StringUtils.abbreviate(entry.getShopCode(), SpSyncLog.SHOP_CODE_MAX_LENGTH));
            entry.setErrorType(StringUtils.abbreviate(entry.getErrorType(), SpSyncLog.ERROR_TYPE_MAX_LENGTH));

            buffer.add(entry);
            // The size check follows the add, so a flush triggered here includes this entry.
            if(bufferedCount.incrementAndGet() >= maxBuffered) {
                flush();
            }
        } catch(RuntimeException e) {
            // A runtime failure while preparing or buffering the entry is logged here and not
            // passed on to the caller.
            log.error("Can not write SmartPlacement sync log record: {}", entry.getMessage(), e);
        }
    }

    /**
     * Deletes the records that are older than the configured retention period.
     * The cleanup runs once per synchronization run id, compared with the last cleaned one.
     */
    private void cleanUpOncePerRun(String runId) {
        if(runId == null || retentionDays == null || retentionDays <= 0) {
            return;
        }
        // getAndSet records the run id before deleting, which stops the nested info call below
        // from cleaning again; only the last id is remembered, so run ids A, B, A trigger three
        // cleanups.
        if(runId.equals(lastCleanedRunId.getAndSet(runId))) {
            return;
        }

        // With the default 60 days, a run deletes entries created more than 60 days before this
        // moment.
        LocalDateTime createdBefore = TimeProvider.nowLocalDateTime().minusDays(retentionDays);
        try {
            int deleted = syncLogRepository.deleteCreatedBefore(createdBefore);
            info(SpSyncLog.builder()
                 .stage(SpSyncStage.LOG_CLEANUP)
                 .runId(runId)
                 .message("Deleted %s sync log record(s) created before %s (retention is %s day(s))".formatted(deleted, createdBefore, retentionDays))
                 .build());
        } catch(RuntimeException e) {
            // A failed cleanup still lets the entry be written, and because the run id stays
            // recorded the cleanup is not retried for this run.
            log.error("Can not clean up SmartPlacement sync log records created before {}", createdBefore, e);
        }
    }

    @PostConstruct
    void startFlusher() {
        if(flushIntervalSeconds <= 0) {
            log.warn("SmartPlacement sync log is flushed on demand only: flush interval is {}", flushIntervalSeconds);
            return;
        }

        // A daemon thread does not keep the JVM alive at exit.
        flusher = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, FLUSH_THREAD_NAME);
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next flush starts one interval after the previous one ends, so a
        // slow insert never overlaps the next run; the first flush also waits one interval.
        flusher.scheduleWithFixedDelay(this::flushQuietly,
                                       flushIntervalSeconds, flushIntervalSeconds, TimeUnit.SECONDS);
    }

    @PreDestroy
    void stopFlusher() {
        if(flusher != null) {
            flusher.shutdown();
            try {
                // Waits up to 10 seconds for an in-progress flush before interrupting it.
                if(!flusher.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    flusher.shutdownNow();
                }
            } catch(InterruptedException e) {
                flusher.shutdownNow();
                // Restores the interrupt flag so the caller that is shutting down still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        // The final flush runs on the calling thread and writes whatever is still buffered,
        // including when no background thread was ever started.
        flush();
    }

    /**
     * An exception thrown from the scheduled task suppresses all of its future executions,
     * so the periodic flush must never let it escape.
     */
    private void flushQuietly() {
        try {
            flush();
        } catch(Throwable e) {
            log.error("Scheduled flush of SmartPlacement sync log failed", e);
        }
    }
}
