package su.obvaza.ads.common.event.async;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import su.obvaza.ads.common.event.Event;
import su.obvaza.ads.common.event.EventListener;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.queue.Message;
import su.obvaza.ads.common.queue.MessageQueue;

/**
 * Events go through the message queue, with one topic per event class's canonical name. A
 * scheduled poller drains the topics into the subscribed listeners.
 */
@Slf4j
@SuppressWarnings({"unchecked", "rawtypes"})
@AllArgsConstructor
public class AsyncEventPublisher implements EventPublisher, AutoCloseable {

  private final MessageQueue messageQueue;

  private final Integer treadAmount;

  private final ScheduledExecutorService scheduledExecutorService;

  private final ExecutorService pollerService;

  private final Map<Class<? extends Event>, Set<EventListener>> listeners = new ConcurrentHashMap<>();

  // Polling starts at once and repeats every poolInterval ms. The single scheduler thread never
  // runs two polls at a time, so a slow poll delays the next. threadAmount must be positive,
  // because it sizes the pool and divides the topic count.
  public AsyncEventPublisher(MessageQueue messageQueue, Integer poolInterval, Integer threadAmount) {
    this.messageQueue = messageQueue;
    this.treadAmount = threadAmount;
    this.pollerService = Executors.newFixedThreadPool(threadAmount);
    this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    this.scheduledExecutorService.scheduleAtFixedRate(this::pollEvents, 0, poolInterval, TimeUnit.MILLISECONDS);
    log.debug("Async event publisher created with parameters: poolInterval = {}, threadAmount = {}", poolInterval, threadAmount);
  }

  @Override
  public void publish(Event event) {
    afterCommit(() -> messageQueue.publicIntoTopic(event.getClass().getCanonicalName(), new Message(event.getId(), event, Timestamp.valueOf(event.getCreateAt()))));
    log.debug("Published event {} into topic {}", event.getClass(), resolveTopicName(event.getClass()));
  }

  @Override
  public void publishBatch(final Collection<Event> events) {
    if (events == null || events.isEmpty())
      return;
    afterCommit(() -> publishRuns(events));
  }

  /**
   * An event published inside a transaction is sent once the transaction commits, so that its listeners
   * (on other connections) see what the transaction wrote; a rolled back transaction sends none.
   */
  private static void afterCommit(Runnable publishing) {
    // Without transaction synchronization the event is sent right away.
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      publishing.run();
      return;
    }
    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
      @Override
      public void afterCompletion(int status) {
        if (status == STATUS_COMMITTED) {
          publishing.run();
        }
      }
    });
  }

  // Consecutive events of one topic go out as one publish, in their order: topics A, A, B, A give
  // [A, A], [B] and [A]. publishBatch passes only non-empty collections, so currentTopic is set
  // for the last publish.
  private void publishRuns(final Collection<Event> events) {
    String currentTopic = null;
    List<Message> run = new ArrayList<>();
    for (Event event : events) {
      String topic = resolveTopicName(event.getClass());

      if (currentTopic != null && !currentTopic.equals(topic)) {
        messageQueue.publicIntoTopic(currentTopic, run);
        run = new ArrayList<>();
      }

      currentTopic = topic;
      run.add(new Message(event.getId(), event, Timestamp.valueOf(event.getCreateAt())));
    }
    messageQueue.publicIntoTopic(currentTopic, run);
    log.debug("Published {} events in batch", events.size());
  }

  @Override
  public void subscribe(EventListener<? extends Event> listener) {
    // The skip-list set orders listeners by their natural order, so listeners have to be
    // Comparable, and two that compare equal are kept once.
    listeners.computeIfAbsent(listener.getEventType(), event -> new ConcurrentSkipListSet<>()).add(listener);
    log.debug("Subscribed new listener for event type {}", listener.getEventType());
  }

  @Override
  public void close() {
    // shutdownNow interrupts the pollers, which stop draining at the next Thread.interrupted
    // check.
    scheduledExecutorService.shutdownNow();
    pollerService.shutdownNow();
    log.debug("Async event publisher closed");
  }

  private String resolveTopicName(Class<? extends Event> event) {
    return event.getCanonicalName();
  }

  private void pollEvents() {
    log.trace("Pooling events started");
    // This is a snapshot, so types subscribed after this point are polled from the next run on.
    List<Class<? extends Event>> activeTopics = listeners.keySet().parallelStream().toList();

    if (activeTopics.isEmpty())
      return;

    log.trace("Listening events {}", activeTopics.size());

    // Partition size is max(1, topics / threads). 10 topics and 4 threads give size 2 and 5
    // partitions, so one waits in the pool; 3 topics give 3 single partitions.
    List<List<Class<? extends Event>>> partitions = Lists.partition(activeTopics, Math.max(1, activeTopics.size() / treadAmount));
    List<? extends Future<?>> futures = partitions.parallelStream()
        .map(partition -> pollerService.submit(() -> spreadEvents(partition)))
        .toList();

    // The poll ends only after every partition is done; a failed partition is logged, and the
    // others are still awaited.
    for (Future future : futures) {
      try {
        future.get();
      } catch (InterruptedException | ExecutionException ex) {
        log.error("Error waite future", ex);
      }
    }

    log.trace("Finished processing all events");
  }

  private void spreadEvents(Collection<Class<? extends Event>> eventTypes) {
    for (Class<? extends Event> eventType : eventTypes) {
      // drain the topic until nothing more is captured or the thread is interrupted
      while (!Thread.interrupted() && messageQueue.<Event>captureFromTopic(resolveTopicName(eventType), message -> fireEvent(eventType, message))) ;
    }
  }

  // Every listener gets the event even after another fails; the result is DELETE only if all
  // succeed, and LEAVE otherwise.
  private MessageQueue.MessageProcessor.MessageAction fireEvent(Class<? extends Event> eventType, Message<Event> message) {
    boolean allHandlerSuccessFinished = true;
    // A type with no listeners yields an empty set, so its message is deleted unhandled.
    Set<EventListener> handlers = listeners.computeIfAbsent(eventType, e -> new ConcurrentSkipListSet<>());
    for (EventListener handler : handlers) {
      try {
        handler.handle(message.body());
      } catch (Exception ex) {
        log.error("Error handler listener. Message id is {}", message.id(), ex);
        allHandlerSuccessFinished = false;
      }
    }
    return allHandlerSuccessFinished ? MessageQueue.MessageProcessor.MessageAction.DELETE : MessageQueue.MessageProcessor.MessageAction.LEAVE;
  }

}
