// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. The native share dialog needs the Facebook app, which is not on this device, so
// canPresentShareDialog answers false and the callers fall back to WebDialog. present() hands the
// share to the activity for result; UiLifecycleHelper passes that result to the Callback.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	public static final String COMPLETION_GESTURE_KEY = "completion_gesture";
	private static int next_request_code = 0x7a00;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);
		void onComplete(PendingCall pendingCall, Bundle data);
	}

	// A share handed to the Facebook app whose activity result has not come back yet.
	public static class PendingCall {
		private int request_code;

		public PendingCall(int requestCode) {
			this.request_code = requestCode;
		}

		public int getRequestCode() {
			return request_code;
		}
	}

	public static class ShareDialogBuilder {
		private Activity activity;
		private Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			params.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, params);
		}
	}

	private Activity activity;
	private Bundle params;

	private FacebookDialog(Activity activity, Bundle params) {
		this.activity = activity;
		this.params = params;
	}

	// No Facebook app is installed on this device, so the native dialog can never be shown.
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		PendingCall call;
		synchronized (FacebookDialog.class) {
			call = new PendingCall(next_request_code++);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, params.getString("link"));
		intent.putExtras(params);
		activity.startActivityForResult(intent, call.getRequestCode());
		return call;
	}

	// "post" when the user shared, "cancel" when not (as put in the result by the share activity).
	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString(COMPLETION_GESTURE_KEY);
	}
}
