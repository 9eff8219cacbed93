package su.obvaza.ads.device.service;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TaskHandler {

    /**
     * Runs the tasks on the executor and waits for all of them; the first failure is rethrown.
     */
    public static void invokeTasks(ExecutorService executor, List<Callable<Void>> tasks)
            throws InterruptedException, ExecutionException {
        // invokeAll returns after every task finishes. Failures are checked in list order, so the
        // first failing task in the list is rethrown, not the earliest one to fail.
        for (Future<Void> future : executor.invokeAll(tasks)) {
            future.get();
        }
    }
}
