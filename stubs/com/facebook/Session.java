// Stand-in for the Facebook SDK's Session (a sign-in service is not rebuilt here): the device's
// account token is made once and kept, and every openForRead signs in at once with it, so logging in
// again is the same account. An open session is kept too, so that openActiveSession reopens it on the
// next start; closeAndClearTokenInformation forgets the open session but not the account.
// State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static final String PREFS = "com.facebook.stub.session";
	private static final String TOKEN = "accessToken";
	private static final String ACCOUNT = "accountToken";

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken = "";

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Opens from the kept token alone; without one it gives null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored: with no kept token this gives null, where the SDK with
		// allowLoginUI true would start its login.
		String token = prefs(activity).getString(TOKEN, null);
		if (token == null) {
			return null;
		}
		Session session = new Session(activity);
		session.addCallback(callback);
		session.open(token);
		return session;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void openForRead(OpenRequest openRequest) {
		String token = prefs(context).getString(ACCOUNT, UUID.randomUUID().toString());
		prefs(context).edit().putString(ACCOUNT, token).putString(TOKEN, token).commit();
		open(token);
	}

	public void closeAndClearTokenInformation() {
		prefs(context).edit().remove(TOKEN).commit();
		accessToken = "";
		setState(SessionState.CLOSED);
	}

	/**
	 * Always false here; the SDK's Session returns true when the request code belongs to its
	 * pending login, and takes the result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void open(String token) {
		accessToken = token;
		setState(SessionState.OPENED);
	}

	private void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		public OpenRequest(Activity activity) {
		}

		/**
		 * These setters keep nothing; the SDK's OpenRequest stores the values for the open.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
