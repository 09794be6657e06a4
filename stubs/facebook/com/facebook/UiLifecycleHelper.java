// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. Follows the hosting activity's life: tells the status callback (if any) about the
// active session when the activity resumes, and keeps the pending native dialog call until its
// activity result comes back.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pending_request_code";

	private Session.StatusCallback callback;
	private FacebookDialog.PendingCall pending_call;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
			pending_call = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (callback != null && session != null) {
			callback.call(session, null);
		}
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pending_call != null) {
			outState.putInt(PENDING_CALL_KEY, pending_call.getRequestCode());
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		pending_call = pendingCall;
	}

	// Hands the result of the pending dialog call to the callback; a result for anything else
	// (or with no call pending) is left alone.
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
		if (pending_call == null || pending_call.getRequestCode() != requestCode) {
			return;
		}
		FacebookDialog.PendingCall call = pending_call;
		pending_call = null;
		if (facebookDialogCallback == null) {
			return;
		}
		Bundle extras = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK) {
			facebookDialogCallback.onComplete(call, extras);
		} else {
			facebookDialogCallback.onError(call, new FacebookOperationCanceledException("Share dialog cancelled"), extras);
		}
	}
}
