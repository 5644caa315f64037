/*
 * Lookup from a component to the provider that supplies its instance.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Gives access to the components it holds. */
public interface ComponentContainer {
  Provider getProvider(Component component);
}
