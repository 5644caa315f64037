/*
 * One shared schedule callback: its onSchedule passes any scheduling exception to
 * TransportRuntime.logScheduleError, and getInstance returns that same single instance to every
 * caller.
 */
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.TransportScheduleCallback;

final class SchedulerCallback implements TransportScheduleCallback {

  private static final SchedulerCallback INSTANCE = new SchedulerCallback();

  public static TransportScheduleCallback getInstance() {
    return INSTANCE;
  }

  private SchedulerCallback() {}

  @Override
  public void onSchedule(Exception ex) {
    TransportRuntime.logScheduleError(ex);
  }
}
