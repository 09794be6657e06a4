// Stand-in for the Facebook Android SDK, which no package registry serves: written from the app's
// callers only. The error the SDK's dialogs hand to their listeners.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
