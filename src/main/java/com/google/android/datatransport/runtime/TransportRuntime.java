/*
 * Static holder that logs scheduling failures; the private constructor prevents instances.
 */
package com.google.android.datatransport.runtime;

import android.util.Log;

/** Receives the scheduling results of the transport runtime. */
public final class TransportRuntime {

  private TransportRuntime() {}

  static void logScheduleError(Exception ex) {
    // A null exception means success, so nothing is logged.
    if (ex != null) {
      Log.e("TransportRuntime", "Error scheduling event " + ex.getMessage());
    }
  }
}
