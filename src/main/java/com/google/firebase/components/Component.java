/*
 * Wraps the factory that produces a component's instance. of and ofValue both reject null with
 * NullPointerException and differ only in which factory they wrap; the two static create helpers
 * return their argument unchanged and ignore the container.
 */
package com.google.firebase.components;

/** A component of the runtime: the factory that creates its instance. */
public final class Component {

  private final ComponentFactory factory;

  private Component(ComponentFactory factory) {
    this.factory = factory;
  }

  /** A component whose instance is the given object. */
  public static Component of(Object instance) {
    return new Component(ObjectFactory.of(Preconditions.checkNotNull(instance)));
  }

  /** A component whose instance is the given value. */
  public static Component ofValue(Object value) {
    return new Component(ValueFactory.of(Preconditions.checkNotNull(value)));
  }

  /**
   * Read by ComponentRuntime.createInstance, which calls create with the runtime as the container.
   */
  ComponentFactory getFactory() {
    return factory;
  }

  static Object createFromValue(Object value, ComponentContainer container) {
    return value;
  }

  static Object createFromObject(Object value, ComponentContainer container) {
    return value;
  }
}
