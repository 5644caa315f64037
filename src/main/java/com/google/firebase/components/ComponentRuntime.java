/*
 * Container over a fixed list of components plus one event bus that is both its publisher and its
 * subscriber. getProvider wraps a held component in a RuntimeProvider, and createInstance runs the
 * component's factory with this runtime as the container, so a factory can reach other components.
 * Events sent before start are queued until start drains them.
 */
package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** Holds the components and the event bus; events published before start wait for it. */
public class ComponentRuntime implements ComponentContainer {

  private final List<Component> components;
  private final EventBus eventBus;

  public ComponentRuntime(Executor defaultEventExecutor, Component... components) {
    // Arrays.asList gives a fixed-size view of the varargs array; contains compares by identity,
    // since Component does not override equals.
    this.components = Arrays.asList(components);
    // A null executor throws NullPointerException here, before the runtime exists.
    this.eventBus = new EventBus(Preconditions.checkNotNull(defaultEventExecutor));
  }

  /** Returns null for a component this runtime does not hold. */
  @Override
  public Provider getProvider(Component component) {
    return components.contains(component) ? RuntimeProvider.of(this, component) : null;
  }

  public Publisher getPublisher() {
    return eventBus;
  }

  public Subscriber getSubscriber() {
    return eventBus;
  }

  /** Delivers the events published so far; later ones are delivered at once. */
  public void start() {
    eventBus.drainPending();
  }

  static Object createInstance(ComponentRuntime runtime, Component component) {
    return component.getFactory().create(runtime);
  }
}
