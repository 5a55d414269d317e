/*
 * Stand-in for Google Cloud Messaging's registrar: no push service can be reached here,
 * so no device is ever registered and the registration id is "", as the real one answers then.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
