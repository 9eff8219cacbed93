/*
 * Handles one task class: execute reports success, reject receives expired tasks.
 */
package su.obvaza.ads.sharecontent.service.task.executor;

import su.obvaza.ads.sharecontent.service.task.DeferredTask;

public interface TaskProcessor<T extends DeferredTask> {
    Class<T> type();
    boolean execute(T message);
    void reject(T message);
}
