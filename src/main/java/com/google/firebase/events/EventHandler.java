/*
 * Callback that receives each event of the type it subscribed to.
 */
package com.google.firebase.events;

/** Receives the events of the type it subscribed to. */
public interface EventHandler<T> {
  void handle(Event<T> event);
}
