/*
 * Implemented by ComponentRuntime's event bus and returned from its getPublisher.
 */
package com.google.firebase.events;

/** Sends events to their subscribers. */
public interface Publisher {
  void publish(Event<?> event);
}
