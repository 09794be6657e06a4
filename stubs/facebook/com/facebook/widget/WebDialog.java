// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. The feed dialog is a plain AlertDialog showing the story with "Share" and
// "Cancel": Share posts it for the session's user (the listener gets a Bundle with a new
// "post_id"), Cancel or Back give the listener a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends AlertDialog {
	private static int post_counter = 0;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private Context context;
		private Session session;
		private Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}

	private Session session;
	private OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.listener = listener;
		setTitle(params.getString("name"));
		setMessage(params.getString("description") + "\n\n" + params.getString("caption") + "\n" + params.getString("link"));
		setButton(BUTTON_POSITIVE, "Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle values = new Bundle();
				values.putString("post_id", WebDialog.this.session.getUserId() + "_" + nextPostNumber());
				complete(values, null);
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				complete(null, new FacebookOperationCanceledException("User canceled the feed dialog"));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the feed dialog"));
			}
		});
	}

	private static synchronized int nextPostNumber() {
		return ++post_counter;
	}

	private void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
