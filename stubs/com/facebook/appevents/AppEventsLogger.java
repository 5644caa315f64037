// Stand-in for the Facebook app-events SDK: AnalyticsManager only looks this class up by name to
// learn that Facebook analytics is present, and calls nothing on it.
package com.facebook.appevents;

/**
 * This class is empty, unlike the library's, which logs app events.
 */
public class AppEventsLogger {
}
