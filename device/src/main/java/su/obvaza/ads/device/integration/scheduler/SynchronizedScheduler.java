/*
 * Base class for scheduled jobs: subclasses put their work in execute, and callers use
 * oneThreadRun, so at most one execution per instance runs at a time and an overlapping call is
 * skipped rather than queued.
 */
package su.obvaza.ads.device.integration.scheduler;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class SynchronizedScheduler {

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    public void oneThreadRun() {
        // Skip this run if a previous execution is still in progress
        if (isRunning.compareAndSet(false, true)) {
            try {
                execute();
            } finally {
                // Resetting in finally keeps an exception from execute from blocking every later
                // run.
                isRunning.set(false);
            }
        } else {
            log.debug("Scheduler already running. Skip execute {}", this.getClass().getSimpleName());
        }
    }

    protected abstract void execute();
}
