/*
 * Single-method callback through which the transport layer reports each scheduling outcome.
 */
package com.google.android.datatransport;

/** Told the outcome of scheduling: null on success, else the failure. */
public interface TransportScheduleCallback {
  void onSchedule(Exception error);
}
