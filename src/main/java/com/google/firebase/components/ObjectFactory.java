/*
 * Adapts a held object to ComponentFactory: each create call passes that same object and the given
 * container to Component.createFromObject and returns its result.
 */
package com.google.firebase.components;

final class ObjectFactory implements ComponentFactory {

  private final Object value;

  private ObjectFactory(Object value) {
    this.value = value;
  }

  public static ComponentFactory of(Object instanceToWrap) {
    return new ObjectFactory(instanceToWrap);
  }

  @Override
  public Object create(ComponentContainer container) {
    return Component.createFromObject(this.value, container);
  }
}
