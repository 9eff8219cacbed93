/*
 * Accepts deferred tasks, publishes each into a queue topic named by its device id, and keeps one
 * TaskHandler per topic that drains it on a shared fixed pool. Three paths start handlers:
 * loadTask after a successful publish, runHandlers every workInterval milliseconds, and synhronize
 * every syncInterval milliseconds, which also drops handlers whose topic is gone. The handlers map
 * is the state all of them share with cancelAllTaskForDevice. run must be called to start the
 * periodic passes, and stop ends them.
 */
package su.obvaza.ads.sharecontent.service.task.executor;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

import su.obvaza.ads.common.queue.Message;
import su.obvaza.ads.common.queue.MessageQueue;
import su.obvaza.ads.sharecontent.service.task.DeferredTask;

/**
 * Исполнитель отложенных задач.<br/>
 * Исполнитель принимает задания, преобразовывает их в сообщения,
 * которые складывает в очередь. Сразу после этого, очередь начнет обрабатыватся в пулле потоков.
 * Объект гарантирует порядок выполнения заданий, под одному адресу.
 */
@Getter
@Slf4j
public class DeferredTaskExecutor {

    private final MessageQueue messageQueue;
    private final TaskProcessorFactory taskProcessorFactory;

    private final Long workInterval;
    private final Long syncInterval;
    private final Integer workThreads;

    /**
     * One handler per device id; after synhronize its keys mirror the queue's topics, and each
     * handler's own flag keeps at most one capture of its topic in flight.
     */
    private final ConcurrentMap<String, TaskHandler> handlers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executorSyncService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService schedulerHandlersService;
    private final ThreadPoolExecutor executorHandlersService;

    public DeferredTaskExecutor(MessageQueue messageQueue,
                                TaskProcessorFactory taskProcessorFactory,
                                Long workInterval,
                                Long syncInterval,
                                Integer workThreads) {
        this.messageQueue = messageQueue;
        this.workInterval = workInterval;
        this.syncInterval = syncInterval;
        this.workThreads = workThreads;
        this.taskProcessorFactory = taskProcessorFactory;

        this.schedulerHandlersService = Executors.newScheduledThreadPool(workThreads);
        // Runs the topic captures; with more busy devices than threads, extra captures wait in the
        // pool's queue.
        this.executorHandlersService = (ThreadPoolExecutor) Executors.newFixedThreadPool(workThreads);
        log.debug("Created deferred task executor. Start with parameters: workInterval = {} syncInterval = {} workThreads = {}",
                workInterval, syncInterval, workThreads);
    }

    /**
     * Запускает процесс исполнения заданий
     *
     * @return объект исполнителя заданий
     */
    public DeferredTaskExecutor run() {
        // Both passes start at once (delay 0); under a fixed-rate schedule an exception escaping a
        // pass suppresses all later passes.
        executorSyncService.scheduleAtFixedRate(this::synhronize, 0, syncInterval, TimeUnit.MILLISECONDS);
        schedulerHandlersService.scheduleAtFixedRate(this::runHandlers, 0, workInterval, TimeUnit.MILLISECONDS);
        log.debug("Deferred task executor running");
        return this;
    }

    /**
     * Останаливает процесс исполнения задач
     */
    public void stop() {
        log.debug("Deferred task executor stopping");
        // Executors go down before handlers are cancelled, so no periodic pass can resubmit a
        // cancelled handler.
        stopExecutor(executorSyncService);
        stopExecutor(schedulerHandlersService);
        stopExecutor(executorHandlersService);
        handlers.values().forEach(TaskHandler::cancel);
        log.debug("Deferred task executor stopped");
    }

    /**
     * Загружает задачу на исполнение
     *
     * @param task задача для исполнения
     * @return true - если задача добавлена на исполнение
     */
    public boolean loadTask(DeferredTask task) {
        log.debug("Added new task into deferred task executor");
        // Publishing first puts the message in the topic before any capture starts; if publishing
        // fails, no handler is created or started.
        boolean result = messageQueue.publicIntoTopic(task.deviceId(), Message.create(task));
        if (result) {
            // An existing handler for the device is reused, and its run is a no-op while it is
            // already capturing, so several tasks never start parallel captures.
            handlers.computeIfAbsent(task.deviceId(),
                            address -> new TaskHandler(messageQueue, task.deviceId(), taskProcessorFactory))
                    .run(executorHandlersService);
        }
        return result;
    }

    /**
     * Запускает выполнение всех задач, которые попали в исполнение
     */
    public void runHandlers() {
        log.trace("Running handlers");
        // Idle handlers get a new capture submitted; busy ones are skipped by their running flag.
        handlers.values().forEach(handler -> handler.run(executorHandlersService));
    }

    /**
     * Останавливает любой исполнитель
     *
     * @param executorService исполнитель для остановки
     */
    private static void stopExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            // Waits up to one second for running work, then interrupts whatever remains.
            if (!executorService.awaitTermination(1L, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }

    /**
     * Отменяет все задачи связанные с устройством
     *
     * @param deviceId - идентификатор устройства
     */
    public void cancelAllTaskForDevice(String deviceId) {
        // The handler is removed and cancelled before the topic is cleared, so its capture gets
        // the interrupt request first.
        Optional.ofNullable(handlers.remove(deviceId)).ifPresent(TaskHandler::cancel);
        messageQueue.clearTopic(deviceId);
    }

    /**
     * Метод для синхронизации список адресов получателей с теми, что в реестре
     */
    private void synhronize() {
        Set<String> topics = messageQueue.topics();

        // Both are sets, so this is element equality; when they match there is nothing to add or
        // remove.
        if (CollectionUtils.isEqualCollection(handlers.keySet(), topics)) {
            return;
        }

        topics.parallelStream()
                .filter(topic -> !handlers.keySet().contains(topic))
                .forEach(topic -> {
                    log.debug("New address {} found for monitoring", topic);
                    TaskHandler handler = new TaskHandler(messageQueue, topic, taskProcessorFactory);
                    // computeIfAbsent keeps a handler that loadTask may have inserted for the same
                    // topic meanwhile, discarding the one just built.
                    handlers.computeIfAbsent(topic, k -> handler).run(executorHandlersService);
                });

        // Example: handlers {A, B} and topics {B, C} give a new handler for C above, and removal
        // plus cancellation of A here.
        handlers.keySet().parallelStream()
                .filter(address -> !topics.contains(address))
                .forEach(address -> {
                    log.debug("There are no more messages to this address {}, I am canceling monitoring", address);
                    Optional.ofNullable(handlers.remove(address)).ifPresent(TaskHandler::cancel);
                });
    }
}
