/*
 * Single-method factory that builds an instance from the container it belongs to.
 */
package com.google.firebase.components;

/** Creates a component's instance, reading what it needs from the container. */
public interface ComponentFactory {
  Object create(ComponentContainer container);
}
