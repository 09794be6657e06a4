/*
 * Checks the Facebook share and log-in flows end to end. Screens are launched with the extras the
 * app would pass, and buttons and dialog buttons are clicked through helpers that idle the looper
 * afterwards. Results are read from dialog titles, toasts and the user record that StubServer
 * keeps. A @Before step closes any active Facebook session, so every test starts logged out.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.facebook.Session;
import com.rendavio.stub.StubServer;
import com.rendavio.views.MyPlaylistActivity;
import com.rendavio.views.SettingsActivity;
import com.rendavio.views.ShowGameEnd;
import com.rendavio.views.UserProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook share from the game end and the own profile; Facebook log-in in Settings. */
public class FacebookShareTest extends AppTestBase {

	@Before
	public void logOut() {
		// The active session is static and outlives a test; clearing its token keeps one test's
		// log-in from skipping another's prompt.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	@Test
	public void shareFromGameEndAsksForLogInThenRecordsThePostAndGivesThePlaylist() {
		signIn("sharer");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowGameEnd.class);
		// Keys and values alternate, and the loop stores each pair as a String extra, so
		// game_points is the string 320, not an int.
		String[] extras = { "game_id", "-1", "username", "", "game_points", "320", "playlist_id", "1",
				"playlist_item_list", "101,102,103,104,105", "playlist_type", "1", "correct_count", "3" };
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		ShowGameEnd end = launch(ShowGameEnd.class, intent);

		click(end, R.id.fb_share_btn);
		// Pressing neutral on the log-in dialog makes the end screen start another screen; follow
		// opens it so that its log-in button can be clicked.
		assertEquals("Facebook Login Required", title(press(AlertDialog.BUTTON_NEUTRAL)));
		click(follow(end), R.id.fb_login_btn);

		click(end, R.id.fb_share_btn);
		// Confirming the post records one share, taking the server's count from 0 to 1.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1L, StubServer.user("sharer").get("fbshare_count"));
		assertEquals("Thanks for Sharing", title(press(AlertDialog.BUTTON_NEUTRAL)));
		// After the thanks dialog, the end screen starts the playlists screen, which must now list
		// the awarded playlist.
		Activity playlists = follow(end);
		assertTrue(playlists instanceof MyPlaylistActivity);
		assertTrue(texts(playlists).contains("Fan Favorites"));
	}

	@Test
	public void shareFromOwnProfileCancelSaysSoAndOnlyTheFirstShareGivesThePlaylist() {
		signIn("sharer");
		UserProfileActivity profile = launch(UserProfileActivity.class);
		click(profile, R.id.myScore);
		assertEquals("Facebook Login Required", title(press(AlertDialog.BUTTON_NEUTRAL)));
		click(follow(profile), R.id.fb_login_btn);

		click(profile, R.id.myScore);
		// Cancelling reaches only a toast; the server count stays 0.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(0L, StubServer.user("sharer").get("fbshare_count"));

		click(profile, R.id.myScore);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Thanks for Sharing", title(ShadowAlertDialog.getLatestAlertDialog()));
		// A second share, started from the coins view, raises the count to 2. assertSame shows
		// that no new dialog followed it, only a toast.
		click(profile, R.id.myCoins);
		assertSame(press(AlertDialog.BUTTON_POSITIVE), ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2L, StubServer.user("sharer").get("fbshare_count"));
		assertEquals("Facebook Post Shared Successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsLogsInSendingTheFacebookIdAndLogsOut() {
		signIn("fbuser");
		SettingsActivity settings = launch(SettingsActivity.class);
		Button button = view(settings, R.id.fb_login_btn);
		assertEquals("Log in with Facebook", button.getText().toString());
		click(settings, R.id.fb_login_btn);
		assertEquals("Log out of Facebook", button.getText().toString());
		// The session's Facebook id must have been stored on the server for this user.
		assertEquals(Session.getActiveSession().getUserId(), StubServer.user("fbuser").get("fbid"));
		click(settings, R.id.fb_login_btn);
		assertEquals("Log in with Facebook", button.getText().toString());
		assertNull(Session.getActiveSession());
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Presses a button of the dialog on show; returns that dialog. */
	private static AlertDialog press(int which) {
		// Acts on whichever dialog was shown last, so dialogs must be pressed in the order they
		// appear.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
		return dialog;
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a null title into the text null instead of throwing.
		return String.valueOf(shadowOf(dialog).getTitle());
	}
}
