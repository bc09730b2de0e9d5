/*
 * Returns the stored registration id, or registers once and stores the new id; getRegistrationId
 * gives an empty string until a registration has succeeded.
 */
package hu.valrerex.durex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps the GCM registration id in the app's preferences. initGCM blocks, so it is called off the
 * main thread.
 */
public class gcmFunctions {
	static final String SENDER_ID = "0";
	static final String PROPERTY_REG_ID = "registration_id";

	public static String initGCM(Activity act) {
		String regid = getRegistrationId(act);
		if (regid.isEmpty()) {
			try {
				regid = GoogleCloudMessaging.getInstance(act).register(SENDER_ID);
				// commit writes synchronously, so a later getRegistrationId already sees the id.
				getGCMPreferences(act).edit().putString(PROPERTY_REG_ID, regid).commit();
			} catch (IOException e) {
				// On an IOException nothing is stored and the empty string is returned, so the
				// next initGCM call tries again.
				Log.d("MYTAG", "GCM register error: " + e.getMessage());
			}
		}
		return regid;
	}

	public static String getRegistrationId(Context context) {
		return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
}
