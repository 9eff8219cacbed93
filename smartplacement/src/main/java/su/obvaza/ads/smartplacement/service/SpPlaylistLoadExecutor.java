/*
 * Runs each submitted task on its own new virtual thread, with threads named sp-playlist-load0,
 * sp-playlist-load1 and so on, and exists only when the playlist scheduler property is true. On
 * bean destruction it interrupts running tasks and waits up to the configured number of seconds
 * for them to end.
 */
package su.obvaza.ads.smartplacement.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/// Executes SmartPlacement playlist load tasks, each on its own virtual thread.
@Slf4j
@Component
@ConditionalOnProperty(value = "smart-placement.playlist.scheduler.enabled", havingValue = "true")
public class SpPlaylistLoadExecutor implements Executor {

    public static final String SHUTDOWN_TIMEOUT_PROPERTY = "${smart-placement.playlist.shutdown-timeout.seconds:10}";

    private static final String THREAD_NAME = "sp-playlist-load";

    @Value(SHUTDOWN_TIMEOUT_PROPERTY)
    private long shutdownTimeoutSeconds;

    /**
     * Thread-per-task has no pool or queue, so submitted tasks start at once without limit.
     */
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(THREAD_NAME, 0)
            .factory());

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @PreDestroy
    void shutdown() {
        // Interrupts running tasks, so a task blocked in Thread.sleep gets an
        // InterruptedException.
        executor.shutdownNow();
        try {
            // After the timeout only a warning is logged; unfinished threads are left running.
            if (!executor.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                log.warn("SmartPlacement playlist load has not stopped in {} second(s)", shutdownTimeoutSeconds);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the thread running container shutdown.
            Thread.currentThread().interrupt();
        }
    }
}
