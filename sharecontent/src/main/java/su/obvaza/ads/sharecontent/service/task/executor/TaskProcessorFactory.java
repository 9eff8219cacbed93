/*
 * Acts as the queue's message processor: each task goes to the processor registered for its exact
 * runtime class, or to a fallback that logs and reports success. Messages older than
 * messageProcessingTimeout days are rejected and deleted; otherwise the execute result decides
 * whether the message is deleted or left. A task processed before its processor is registered
 * falls to the fallback and is deleted.
 */
package su.obvaza.ads.sharecontent.service.task.executor;

import static su.obvaza.ads.common.queue.MessageQueue.MessageProcessor.MessageAction.DELETE;
import static su.obvaza.ads.common.time.TimeProvider.nowLocalDateTime;
import static su.obvaza.ads.common.time.TimeProvider.nowTimestamp;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import su.obvaza.ads.common.queue.Message;
import su.obvaza.ads.common.queue.MessageQueue;
import su.obvaza.ads.common.queue.MessageQueue.MessageProcessor.MessageAction;
import su.obvaza.ads.sharecontent.service.task.DeferredTask;

@Slf4j
@RequiredArgsConstructor
public class TaskProcessorFactory<T extends DeferredTask> implements MessageQueue.MessageProcessor<T> {

    private final Map<Class<? extends DeferredTask>, TaskProcessor> processors = new ConcurrentHashMap<>();

    private final Integer messageProcessingTimeout;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends DeferredTask> TaskProcessorFactory registerProcessor(TaskProcessor<T> processor) {
        // Keyed by type(); registering a second processor for the same class replaces the first.
        processors.put(processor.type(), processor);
        return this;
    }

    @SuppressWarnings("unchecked")
    private <T extends DeferredTask> TaskProcessor<T> resolve(T task) {
        // Exact class lookup: a subclass of a registered task class is not matched.
        TaskProcessor condidate = processors.get(task.getClass());
        if (condidate == null) {
            return UnexpectedTaskProcessor.INSTANT;
        } else {
            return condidate;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public MessageAction process(Message<T> message) {
        log.trace("Processing task for {}. Message id is {}", message.body().deviceId(), message.id());

        T task = message.body();
        // Resolved before the expiry check so an expired task is rejected by its own processor.
        TaskProcessor<T> processor = resolve(task);

        // Example: with a timeout of 3 days, a message created 4 days ago lies before now minus 3
        // days and is rejected, while one created 2 days ago is executed.
        if (message.createAt().before(Timestamp.valueOf(nowLocalDateTime().minusDays(messageProcessingTimeout)))) {
            log.info("Message {} expired. It was ignore. Message create at {}. Now {}. Timeout {} days {}",
                    message.id(), message.createAt(), nowTimestamp(), messageProcessingTimeout);
            processor.reject(task);
            return MessageAction.DELETE;
        }

        boolean result = processor.execute(task);
        log.trace("Finished task for {}. Message id is {}", message.body().deviceId(), message.id());

        return result ? DELETE : MessageAction.LEAVE;
    }

    private static final class UnexpectedTaskProcessor implements TaskProcessor {
        private static UnexpectedTaskProcessor INSTANT = new UnexpectedTaskProcessor();

        @Override
        public Class type() {
            return Object.class;
        }

        @Override
        public boolean execute(DeferredTask message) {
            log.error("Find unregistered task type. It was skipped");
            // Returning true makes process answer DELETE, so unregistered tasks are dropped rather
            // than kept in the topic.
            return true;
        }

        @Override
        public void reject(DeferredTask message) {
            log.error("Find unregistered task type. It was skipped");
        }
    }
}
