package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Sends events to interested subscribers. */
class EventBus implements Subscriber, Publisher {
  // Holds a collection of the subscribers with associated executors(where they will be submitted to)
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType =
      new HashMap<>();
  private final Executor defaultExecutor;

  // Holds events that are published before the pending queue is drained.
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  /**
   * Shares event to all subscribers.
   *
   * @param event an event object that wrapping a payload
   */
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Until drainPending runs, events are only queued. Once the queue is set to null, publishing
      // delivers directly.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Each handler gets its own task on the executor it subscribed with. No handler runs while
    // this lock is held.
    for (Map.Entry<EventHandler<Object>, Executor> handler : getSubscribers(event)) {
      handler.getValue().execute(DeliveryTask.create(handler, event));
    }
  }

  static void deliver(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }

  /**
   * Returns all of the subscribers(with executors) for a particular type.
   *
   * @param event an event object that wrapping a payload
   * @return returns a collection of {@link Map.Entry} objects where the key is the {@link
   *     EventHandler} and values are the {@link Executor}s that the handler is subscribed with.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(
      Event<?> event) {
    // Matches only the exact event type; handlers of supertypes are not included.
    Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
    // This is a live ConcurrentHashMap view, so iterating it outside the lock does not throw if
    // subscribers change meanwhile.
    return (handlers == null) ? Collections.emptySet() : handlers.entrySet();
  }

  /**
   * Subscribes subscribers to an event type.
   *
   * @param eventType Type of events they want to receive from.
   * @param executor Executor where they want to receive the events.
   * @param subscriber Subscriber that will receive the events.
   */
  @Override
  public synchronized <T> void subscribe(
      Class<T> eventType, Executor executor, EventHandler<? super T> subscriber) {
    Preconditions.checkNotNull(eventType);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(executor);
    if (!handlersByType.containsKey(eventType)) {
      handlersByType.put(eventType, new ConcurrentHashMap<>());
    }
    Map<EventHandler<Object>, Executor> handlers = handlersByType.get(eventType);
    // Subscribing the same handler again replaces its executor rather than adding a second entry.
    handlers.put((EventHandler) subscriber, executor);
  }

  /**
   * Subscribes subscriber to an event type. Subscribers will run on the default executor
   *
   * @param eventType Type of events they want to receive from.
   * @param subscriber Subscriber that will receive the events.
   */
  @Override
  public <T> void subscribe(
      Class<T> eventType, EventHandler<? super T> subscriber) {
    subscribe(eventType, this.defaultExecutor, subscriber);
  }

  /**
   * Removes this event subscriber from the list of subscribers.
   *
   * @param subscriber Subscriber that will no longer receive any events published to this event
   *     type.
   * @param eventType Type of events they want to stop receiving from.
   */
  @Override
  public synchronized <T> void unsubscribe(
      Class<T> eventType, EventHandler<? super T> subscriber) {
    Preconditions.checkNotNull(eventType);
    Preconditions.checkNotNull(subscriber);
    if (!handlersByType.containsKey(eventType)) {
      return;
    }
    Map<EventHandler<Object>, Executor> handlers = handlersByType.get(eventType);
    handlers.remove(subscriber);
    // Empty type maps are dropped so containsKey reflects live subscriptions.
    if (handlers.isEmpty()) {
      handlersByType.remove(eventType);
    }
  }

  /** Starts process of flushing the pending events and resetting the queue to null. */
  void drainPending() {
    Queue<Event<?>> waitingEvents = null;
    synchronized (this) {
      if (pendingEvents != null) {
        waitingEvents = pendingEvents;
        // Swapping under the lock makes the drain run only once. Later publishes go straight to
        // handlers and may arrive before queued events.
        pendingEvents = null;
      }
    }
    if (waitingEvents != null) {
      // Events are published outside the synchronized block.
      for (Event<?> event : waitingEvents) {
        publish(event);
      }
    }
  }
}
