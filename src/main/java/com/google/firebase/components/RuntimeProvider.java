/*
 * Binds a ComponentRuntime and a Component into a Provider; building the provider only stores
 * them, and each get call delegates to ComponentRuntime.createInstance with both.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Used as an implementation of {@link Provider} for {@link ComponentRuntime}. */
final class RuntimeProvider implements Provider {

  private final ComponentRuntime runtime;
  private final Component component;

  private RuntimeProvider(ComponentRuntime runtime, Component component) {
    this.runtime = runtime;
    this.component = component;
  }

  public static Provider of(ComponentRuntime runtime, Component component) {
    return new RuntimeProvider(runtime, component);
  }

  @Override
  public Object get() {
    return ComponentRuntime.createInstance(this.runtime, this.component);
  }
}
