// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. There is no Facebook account here: logging in opens a session with a made-up
// user id and access token; logging out closes and forgets it.
package com.facebook;

import android.app.Activity;

import java.util.UUID;

public class Session {

	// Told when a session opens or closes (UiLifecycleHelper's callback).
	public interface StatusCallback {
		void call(Session session, Exception exception);
	}

	private static Session active_session = null;
	private static long next_user_id = 100000000001L;

	private String user_id;
	private String access_token;
	private boolean opened;

	private Session(String user_id, String access_token) {
		this.user_id = user_id;
		this.access_token = access_token;
		this.opened = true;
	}

	// null until log-in, and again after log-out
	public static Session getActiveSession() {
		return active_session;
	}

	// Logs in: opens a new session with a made-up user id and token and makes it the active one.
	public static synchronized Session openActiveSession(Activity activity) {
		active_session = new Session(String.valueOf(next_user_id++), UUID.randomUUID().toString().replace("-", ""));
		return active_session;
	}

	public boolean isOpened() {
		return opened;
	}

	public String getAccessToken() {
		return access_token;
	}

	public String getUserId() {
		return user_id;
	}

	// Logs out: closes this session, forgets its token and stops it being the active one.
	public void closeAndClearTokenInformation() {
		opened = false;
		access_token = null;
		if (active_session == this) {
			active_session = null;
		}
	}
}
