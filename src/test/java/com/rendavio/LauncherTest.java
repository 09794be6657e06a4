/*
 * Checks the main menu: choosing a username, the games list with its turn labels and ages, the
 * offline and error rows, and the section buttons. MainFragment's label and age rules are also
 * called directly. Server data is set up first with post, a form POST to StubServer like another
 * device would send, so the launched screen finds it through its own requests. texts then reads
 * what is shown.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.rendavio.fragments.MainFragment;
import com.rendavio.models.Playlist;
import com.rendavio.stub.StubServer;
import com.rendavio.views.MainMenuFragmentActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, its games list and its sections; MainFragment's rules. */
public class LauncherTest extends AppTestBase {

	private static final String POST_GAME = "http://api.game-server.example/app/games/postGame";
	private static final String ITEMS = "101,102,103,104,105";

	@Test
	public void newUserChoosesNameThenSeesGamesScoreAvatarAndStoredData() throws Exception {
		// the name was used before (another device): score, avatar and coins come from the server
		post(POST_GAME, "username", "alice", "game_id", "-1", "score", "1234", "coins_earned", "2");
		post("http://api.example/app/user/updateprofile", "username", "alice", "profile_image_id", "4", "profile_tag", "");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);

		// With no name stored, the menu opens by asking for one. OK with an empty field gives a
		// toast and a new dialog instead of going on.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please choose a username", shadowOf(first).getMessage().toString());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		assertFalse(texts(activity).contains("Your Games"));

		((EditText) shadowOf(second).getView()).setText(" alice ");
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The spaces around the typed name are trimmed before it is stored.
		assertEquals("alice", app().getUsername());
		List<String> shown = texts(activity);
		// The score 1234 is shown with a grouping comma.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Your Games", "alice", "1,234", "You have no games yet.")));
		assertEquals(Constants.avatars[4], avatarOf(view(activity, R.id.profileImg)));
		// The total includes the 2 coins_earned posted above.
		assertEquals(7, app().getCoins());
		TreeSet<Integer> owned = new TreeSet<Integer>();
		for (Playlist p : PersistentStore.getInstance(activity).getMyPlaylist()) owned.add(p.getId());
		// TreeSet sorts the ids, so the string check does not depend on store order.
		assertEquals("[1, 2]", owned.toString());
	}

	@Test
	public void gameRowsShowOpponentAgeAndButtonByTurn() throws Exception {
		// Three games give three rows, one for each turn state checked below.
		post(POST_GAME, "username", "alice", "game_id", "0", "opponent_username", "", "score", "0", "playlist_item_list", ITEMS);
		post(POST_GAME, "username", "bob", "game_id", "0", "opponent_username", "alice", "score", "500", "playlist_item_list", ITEMS);
		post(POST_GAME, "username", "alice", "game_id", "0", "opponent_username", "carol", "score", "300", "playlist_item_list", ITEMS);
		signIn("alice");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);

		ListView list = view(activity, R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		List<String> shown = texts(activity);
		// assertRow finds each row by its button label, so the checks hold whatever order the rows
		// are in.
		assertRow(shown, "Waiting", "Your Opponent", "less than a minute ago");
		assertRow(shown, "Play", "bob", "less than a minute ago");
		assertRow(shown, "You lose", "rallybot", "less than a minute ago");
	}

	@Test
	public void offlineRowsAndServerCode400LogsOut() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		signIn("alice");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);
		assertTrue(texts(activity).containsAll(Arrays.asList("No internet connection available", "Connect the internet and try again")));

		// back online with an empty name stored: the server answers code 400
		shadowOf(cm).setActiveNetworkInfo(online);
		signIn("");
		view(activity, R.id.games_btn).performClick();
		idle();
		// Answering code 400 clears the stored name and brings the name dialog back.
		assertNull(app().getUsername());
		assertEquals("Please choose a username", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(texts(activity).contains("Your Games"));
	}

	@Test
	public void failedGamesRequestShowsTheNoConnectionRows() {
		// A failing games request must give the same rows as having no network.
		StubServer.down("/app/games");
		signIn("alice");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);
		assertTrue(texts(activity).containsAll(Arrays.asList("No internet connection available", "Connect the internet and try again")));
	}

	@Test
	public void sectionButtonsSwitchTheContainer() {
		signIn("alice");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);
		List<String> titles = Arrays.asList("Leaderboard", "Following", "Message Boards", "Your Games");
		int[] buttons = { R.id.leaderboard_btn, R.id.following_btn, R.id.boards_btn, R.id.games_btn };
		for (int i = 0; i < 4; i++) {
			view(activity, buttons[i]).performClick();
			idle();
			List<String> shown = texts(view(activity, R.id.main_fragment_container));
			// Only the chosen section's title may appear; the message names the title that failed.
			for (String title : titles) assertEquals(title, title.equals(titles.get(i)), shown.contains(title));
		}
	}

	@Test
	public void turnLabelsAndGameAge() {
		signIn("alice");
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);
		MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
		String[] turns = { "1", "2", "3", "4", "5", "0" };
		// The adapter is an inner class, so it is made on the fragment instance. turns fills two
		// parameters, and the other arrays are blank.
		MainFragment.MySimpleArrayAdapter adapter = fragment.new MySimpleArrayAdapter(activity,
				new String[] { "a", "b", "c", "d", "e", "f" }, turns, turns, new Integer[6],
				new String[] { "", "", "", "", "", "" }, new Integer[] { 0, 0, 0, 0, 0, 0 });
		// Turns 1 to 5 map in order to these labels; turn 0 hides the button but keeps its space.
		String[] labels = { "Play", "Waiting", "You Won", "You lose", "Draw" };
		ListView list = view(activity, R.id.listview);
		for (int i = 0; i < 6; i++) {
			Button button = adapter.getView(i, null, list).findViewById(R.id.play_btn);
			if (i < 5) assertEquals(labels[i], button.getText().toString());
			else assertEquals(View.INVISIBLE, button.getVisibility());
		}

		long now = System.currentTimeMillis(), s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
		// Each age sits one second past a boundary; m + s is 61 seconds and reads a minute ago,
		// and h + s reads an hour ago.
		long[] ages = { 30 * s, m + s, 59 * m + s, h + s, 23 * h + s, d + s, 3 * d + s };
		String[] texts = { "less than a minute ago", "a minute ago", "59 minutes ago", "an hour ago", "23 hours ago",
				"a day ago", "3 days ago" };
		for (int i = 0; i < ages.length; i++) {
			assertEquals(texts[i], fragment.computeDaysBetweenDates(new Date(now - ages[i])));
		}
	}

	/** The row whose button reads row[0] shows a name starting with row[1], then row[2]. */
	private static void assertRow(List<String> shown, String... row) {
		int i = shown.indexOf(row[0]);
		// Relies on the button label coming right before the row's name and age in tree order. The
		// whole list is printed if the check fails.
		assertTrue(shown.toString(), i >= 0 && shown.get(i + 1).startsWith(row[1]) && shown.get(i + 2).equals(row[2]));
	}

	private static int avatarOf(ImageView image) {
		// Robolectric records the resource id a drawable was made from, which is what is compared
		// here.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** A form POST to the stand-in server, as another device would send it. */
	static String post(String url, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields come as name and value pairs. Values are URL-encoded, names are not, and an &
			// goes between pairs, so username, alice, score, 1 gives username=alice&score=1.
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
		// The body is returned as text; HttpURLConnection throws here for an error status.
		try (InputStream in = connection.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
	}
}
