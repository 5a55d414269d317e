/*
 * Stand-in for Flurry's analytics agent, whose service can't be reached here:
 * it writes the sessions and events it is told of to Android's log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started in " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended in " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, eventId + " " + parameters);
	}
}
