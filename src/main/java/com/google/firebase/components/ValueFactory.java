/*
 * Adapts a held value to ComponentFactory; create passes it with the container to
 * Component.createFromValue and returns whatever that yields.
 */
package com.google.firebase.components;

final class ValueFactory implements ComponentFactory{

  private final Object value;

  private ValueFactory(Object value){
    this.value = value;
  }

  public static ComponentFactory of(Object value){
    return new ValueFactory(value);
  }

  @Override
  public Object create(ComponentContainer container) {
    return Component.createFromValue(this.value, container);
  }
}
