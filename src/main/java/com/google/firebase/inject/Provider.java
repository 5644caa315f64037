/*
 * Generic supplier; ComponentRuntime hands one out for each component it holds.
 */
package com.google.firebase.inject;

/** Hands out an instance each time it is asked. */
public interface Provider<T> {
  T get();
}
