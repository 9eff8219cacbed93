/*
 * Runs one capture of a device's queue topic at a time on a given executor, guarded by an atomic
 * flag, and can interrupt the capture in progress.
 */
package su.obvaza.ads.sharecontent.service.task.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import su.obvaza.ads.common.queue.MessageQueue;

@Slf4j
@RequiredArgsConstructor
public class TaskHandler {
    private final MessageQueue messageQueue;
    private final String deviceId;
    private final TaskProcessorFactory processorFactory;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile Future future;

    public void run(ExecutorService executorService) {
        // Only the caller that flips the flag from false to true submits, so concurrent run calls
        // start one capture; finally clears it for the next run.
        if (running.compareAndSet(false, true)) {
            future = executorService.submit(() -> {
                try {
                        messageQueue.captureFromTopic(deviceId, processorFactory);
                } finally {
                    running.compareAndSet(true, false);
                }
            });
        }
    }

    public void cancel() {
        if (running.compareAndSet(true, false)) {
            // future can still be null if cancel runs before the first submission assigns it.
            Future localLink = future;
            if (localLink != null) {
                localLink.cancel(true);
            }
        }
    }
}
