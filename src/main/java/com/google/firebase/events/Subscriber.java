package com.google.firebase.events;

import java.util.concurrent.Executor;

/** Registers handlers for one event type, each with the executor it runs on. */
public interface Subscriber {
  <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> subscriber);

  <T> void subscribe(Class<T> eventType, EventHandler<? super T> subscriber);

  <T> void unsubscribe(Class<T> eventType, EventHandler<? super T> subscriber);
}
