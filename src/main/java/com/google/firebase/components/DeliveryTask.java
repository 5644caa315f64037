/*
 * Wraps one subscriber entry and one event in a Runnable so an executor can run it later; run
 * hands both to EventBus.deliver, which calls the entry's handler with the event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/** Invokes handlers of an event. */
final class DeliveryTask implements Runnable {

  private final Map.Entry entry;
  private final Event event;

  private DeliveryTask(Map.Entry entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable create(Map.Entry entry, Event event) {
    return new DeliveryTask(entry, event);
  }

  @Override
  public void run() {
    EventBus.deliver(entry, event);
  }
}
