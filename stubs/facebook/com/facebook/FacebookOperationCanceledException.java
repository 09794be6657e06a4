// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. Handed to a dialog's listener when the user cancels it.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
