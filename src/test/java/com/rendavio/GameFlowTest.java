/*
 * Plays whole games through the real screens against StubServer and checks both what the player
 * sees and what the server stores. Rounds by another player are written by post, which sends a
 * game form straight to the server over HTTP. The test user then signs in and launches the menu,
 * and helpers click rows and buttons, open each started activity with follow and read labels back.
 * play and answerButton choose buttons by comparing labels with the stored item's answer, so the
 * items must already be in PersistentStore. Timing rests on idleFor advancing the looper clock,
 * and one test also waits in real time.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.models.PlaylistItems;
import com.rendavio.stub.StubServer;
import com.rendavio.views.LoadGameActivity;
import com.rendavio.views.MainMenuFragmentActivity;
import com.rendavio.views.SelectGameModeActivity;
import com.rendavio.views.ShowGameEnd;
import com.rendavio.views.ShowGameOpponent;
import com.rendavio.views.ShowGameResults;
import com.rendavio.views.StartGameVideoActivity;
import com.rendavio.views.TutorialActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new game, answering a challenge and game results, and the scoring, coin and loading rules. */
public class GameFlowTest extends AppTestBase {

	/** The items bob's challenges use, in his order, and their right answers. */
	private static final String BOB_ITEMS = "103,101,105,102,104";
	/**
	 * ANSWERS[i] goes with the i-th id of BOB_ITEMS; post sends ANSWERS[i] as the answer to that
	 * id.
	 */
	private static final String[] ANSWERS = { "Sunday Arcade", "Velvet Static", "Kite Parade", "Moonrail", "Glass Harbor" };

	@Test
	public void newGameFromTheLauncherPlaysFiveRoundsAndPostsTheGame() {
		signIn("ann");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);
		// On a first start the start button asks about the tutorial; declining goes straight on to
		// the mode choice.
		click(menu, R.id.start_btn);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to see how to play first?", shadowOf(offer).getMessage());
		press(offer, AlertDialog.BUTTON_NEGATIVE);
		Activity mode = follow(menu);
		assertTrue(mode instanceof SelectGameModeActivity);
		click(mode, R.id.opponent_btn);
		Activity type = follow(mode);
		click(type, R.id.name_artist_btn);
		Activity playlists = follow(type);
		// Only one playlist row is offered: its title, then an empty second text.
		assertEquals(Arrays.asList("Starter Hits", ""), texts(view(playlists, R.id.listview)));
		clickRow(playlists, 0);
		// Choosing the playlist starts a screen that in turn starts the game, hence two follows.
		// The check below needs every one of the five items to come from playlist 1 and have a
		// non-empty video file in external storage.
		Activity game = follow(follow(playlists));
		assertTrue(game instanceof StartGameVideoActivity);
		String[] items = game.getIntent().getStringExtra("playlist_item_list").split(",");
		assertEquals(5, items.length);
		for (String id : items) {
			assertEquals(1, item(id).getPlaylist_id());
			assertTrue(new File(app().getExternalFilesDir(null), item(id).getVideo_id() + ".mp4").length() > 0);
		}

		// Four right answers then one wrong. Each right answer scores over 100, so the total is
		// above 400.
		Activity end = play(game, true, true, true, true, false);
		assertTrue(end instanceof ShowGameEnd);
		int points = Integer.parseInt(text(end, R.id.userPointsLbl));
		assertTrue(points > 4 * 100);
		assertEquals("You scored " + points + " points!\n\nIt's your opponent's turn next!", text(end, R.id.firstLine));
		// posted: a bot was matched and played the same items at once
		assertEquals((long) points, StubServer.user("ann").get("score"));
		assertEquals(4L, StubServer.user("ann").get("correct_count"));
		assertEquals(1L, StubServer.user("ann").get("games_played"));
		assertEquals(5L, StubServer.user("ann").get("coins"));
		click(end, R.id.show_results_btn);
		// one row per round: my answer and time, then the opponent's answer and time
		List<String> rows = texts(view(end, R.id.listview));
		// There are five rows of four texts each. Text k of a round sits at index 4 * round + k,
		// so for the fifth, wrong round, index 16 holds an answer other than the right one and
		// index 17, its time, is empty.
		assertEquals(5 * 4, rows.size());
		assertEquals(item(items[0]).getAnswer(), rows.get(0));
		assertEquals("1 second", rows.get(1));
		assertTrue(rows.get(2).length() > 0);
		assertTrue(!rows.get(16).equals(item(items[4]).getAnswer()) && rows.get(17).isEmpty());
	}

	@Test
	public void tutorialIsOfferedOnceAndEndsAtTheModeChoice() {
		signIn("ann");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);
		click(menu, R.id.start_btn);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Activity tutorial = follow(menu);
		assertTrue(tutorial instanceof TutorialActivity);
		ViewPager pager = view(tutorial, R.id.pager);
		// Pages 1 to 6 are shown in turn; the tutorial finishes only after the last, then starts
		// the mode choice.
		for (int page = 1; page <= 6; page++) {
			assertTrue(!tutorial.isFinishing());
			pager.setCurrentItem(page, false);
			idle();
		}
		assertTrue(tutorial.isFinishing());
		assertTrue(follow(tutorial) instanceof SelectGameModeActivity);

		// Forgets the last dialog, so the null check proves the second start offers no tutorial.
		ShadowAlertDialog.reset();
		click(menu, R.id.start_btn);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(follow(menu) instanceof SelectGameModeActivity);
	}

	@Test
	public void challengeIsAnsweredWithTheSameVideosAndWinsThreeCoins() throws Exception {
		post("bob", "ann", 0, 300, 3);
		signIn("ann");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);
		// Row 0 is the open challenge; its views come from the row the adapter builds.
		View row = row(menu, 0);
		assertEquals("bob", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
		row.findViewById(R.id.play_btn).performClick();
		idle();
		Activity opponent = follow(menu);
		assertTrue(opponent instanceof ShowGameOpponent);
		assertEquals(Arrays.asList("Guess the Artist/Band", "Your opponent", "bob", "Start Game"), texts(opponent));
		click(opponent, R.id.start_game_btn);
		Activity game = follow(follow(opponent));
		// The reply must use the challenger's items in the same order.
		assertEquals(BOB_ITEMS, game.getIntent().getStringExtra("playlist_item_list"));

		Activity end = play(game, true, true, true, true, true);
		// Five right answers in about 1 second each beat 300 points. The coin total of 8 is 3
		// above the 5 a fresh user holds, which the coin test below also implies.
		assertEquals("You won! Here's 3 coins for winning!", text(end, R.id.firstLine));
		assertEquals(8L, StubServer.user("ann").get("coins"));
		assertEquals(1L, StubServer.user("ann").get("win_count"));
		click(end, R.id.show_results_btn);
		assertEquals("300", text(end, R.id.oppPointsLbl));
		List<String> rows = texts(view(end, R.id.listview));
		// The first row holds the user's answer and 1 second, then the opponent's same answer and
		// the 3 seconds post sent.
		assertEquals(Arrays.asList(ANSWERS[0], "1 second", ANSWERS[0], "3 seconds"), rows.subList(0, 4));
	}

	@Test
	public void pushOpensTheChallengeFetchedFromTheServer() throws Exception {
		long game_id = post("bob", "ann", 0, 300, 3);
		signIn("ann");
		// These extras mirror what a notification opens the screen with. The game itself must be
		// fetched by its id.
		Intent push = new Intent(app(), ShowGameOpponent.class).putExtra("gcm_notify", "1")
				.putExtra("game_id", String.valueOf(game_id)).putExtra("playlist_type", "1")
				.putExtra("opponent_name", "bob").putExtra("opponent_profile_image_id", "0");
		Activity opponent = launch(ShowGameOpponent.class, push);
		assertEquals(Arrays.asList("Guess the Artist/Band", "Your opponent", "bob", "Start Game"), texts(opponent));
		click(opponent, R.id.start_game_btn);
		// the game is not started here: its timer would run on into the next test
		Intent game = shadowOf(follow(opponent)).getNextStartedActivity();
		assertEquals(StartGameVideoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(BOB_ITEMS, game.getStringExtra("playlist_item_list"));
	}

	@Test
	public void gameRowOpensResultsWithScoresAnswerTimesOrWhoseTurnItIs() throws Exception {
		// The first game is answered back with 420 against 300, so it is finished. The next waits
		// for the signed-in user, and the last waits for that user's opponent.
		long answered = post("bob", "ann", 0, 300, 3);
		post("ann", "bob", answered, 420, 4);
		post("bob", "ann", 0, 250, 3);
		post("ann", "carol", 0, 500, 5);
		signIn("ann");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);

		// Here the rows come in reverse order of posting, so position 2 is the finished game.
		Activity finished = openResults(menu, 2);
		assertEquals(Arrays.asList("ann", "420", "Points", "bob", "300", "Points", "Your answers", "Opponent's answers"),
				texts(finished).subList(0, 8));
		assertEquals(Arrays.asList(ANSWERS[0], "4 seconds", ANSWERS[0], "3 seconds"), texts(view(finished, R.id.listview)).subList(0, 4));

		Activity mine = openResults(menu, 1);
		// While it is the viewer's turn, the opponent's score reads Hidden.
		assertEquals(Arrays.asList("Waiting", "It's your turn!", "bob", "Hidden", ""), texts(mine).subList(1, 6));
		click(mine, R.id.play_btn);
		assertTrue(follow(mine) instanceof ShowGameOpponent);

		Activity theirs = openResults(menu, 0);
		assertEquals(Arrays.asList("500", "Points", "", "Waiting", "It's oppponent's turn!"), texts(theirs).subList(1, 6));
	}

	@Test
	public void fasterAnswersScoreMoreWrongScoresNothingAndTimeOutSkips() throws Exception {
		signIn("ann");
		// Game id -1 with playlist 1 asks for a fresh game; the loading screen then starts the
		// game screen, which follow opens.
		Activity game = follow(launch(LoadGameActivity.class, newGame("-1", "1")));
		String[] items = game.getIntent().getStringExtra("playlist_item_list").split(",");
		// Seven seconds of looper time let the count-down before the first round finish.
		idleFor(7);
		answerButton(game, item(items[0]), true).performClick();
		int fast = Integer.parseInt(text(game, R.id.pointsCounter).replace("!", ""));
		assertEquals("You scored " + fast + "!", ShadowToast.getTextOfLatestToast());
		assertTrue(fast > 100);
		idleFor(2);
		Thread.sleep(1500); // the round's points drop every 100 ms of real time
		idle();
		answerButton(game, item(items[1]), true).performClick();
		int slow = Integer.parseInt(text(game, R.id.pointsCounter).replace("!", ""));
		// The message shows both scores if the check fails.
		assertTrue(fast + " then " + slow, slow < fast && slow > 100);
		assertEquals((fast + slow) + "\nScore", text(game, R.id.scoreCounter));
		idleFor(2);
		// A wrong answer shows 0 and leaves the total as it was.
		answerButton(game, item(items[2]), false).performClick();
		assertEquals("0", text(game, R.id.pointsCounter));
		assertEquals((fast + slow) + "\nScore", text(game, R.id.scoreCounter));
		idleFor(2);
		assertEquals("4 of 5\nVideos", text(game, R.id.videoCounter));
		// The round's time-out runs on real time. The test polls every 200 ms for up to 40 seconds
		// until the missed-round toast shows.
		long give_up = System.currentTimeMillis() + 40000;
		while (!"You missed this round!".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < give_up) {
			Thread.sleep(200);
			idle();
		}
		assertEquals("You missed this round!", ShadowToast.getTextOfLatestToast());
		idleFor(1);
		assertEquals("5 of 5\nVideos", text(game, R.id.videoCounter));
		answerButton(game, item(items[4]), true).performClick();
		int last = Integer.parseInt(text(game, R.id.pointsCounter).replace("!", ""));
		idleFor(2);

		Activity end = follow(game);
		assertEquals(String.valueOf(fast + slow + last), text(end, R.id.userPointsLbl));
		assertEquals((long) (fast + slow + last), StubServer.user("ann").get("score"));
		assertEquals(3L, StubServer.user("ann").get("correct_count"));
		click(end, R.id.show_results_btn);
		// Index 3 * 4 is the first text of the fourth row, the skipped round.
		assertEquals("skipped", texts(view(end, R.id.listview)).get(3 * 4));
	}

	@Test
	public void gameEndGivesCoinsByScoreAgainstTheOpponent() throws Exception {
		// Three identical 300-point challenges, answered below with 299, 300 and 301 to get a
		// loss, a draw and a win.
		long lost = post("bob", "ann", 0, 300, 3), drawn = post("bob", "ann", 0, 300, 3), won = post("bob", "ann", 0, 300, 3);
		signIn("ann");
		launch(MainMenuFragmentActivity.class); // brings ann's games to the phone
		// Each case holds the game id, the own points, the expected message and the coin total
		// after it. Totals build on each other from 5: +1, +2, +3, then +1 for the game with id
		// -1.
		String[][] cases = { { String.valueOf(lost), "299", "Keep trying! Here's 1 coin for playing!", "6" },
				{ String.valueOf(drawn), "300", "It's a draw! Here's 2 coins for playing!", "8" },
				{ String.valueOf(won), "301", "You won! Here's 3 coins for winning!", "11" },
				{ "-1", "100", "Here's 1 coin for playing!", "12" } };
		for (String[] c : cases) {
			Intent intent = new Intent(app(), ShowGameEnd.class).putExtra("game_id", c[0]).putExtra("username", "bob")
					.putExtra("game_points", c[1]).putExtra("playlist_id", "1").putExtra("playlist_type", "1")
					.putExtra("playlist_item_list", BOB_ITEMS).putExtra("correct_count", "2");
			Activity end = launch(ShowGameEnd.class, intent);
			assertEquals(c[2], text(end, R.id.firstLine));
			assertEquals(Long.valueOf(c[3]), StubServer.user("ann").get("coins"));
		}
		// Only the 301-point case counts as a win.
		assertEquals(1L, StubServer.user("ann").get("win_count"));
	}

	@Test
	public void loadingTellsTheUserAndStartsNothingWhenVideosAreMissing() throws Exception {
		signIn("ann");
		// Playlist 99 yields no videos, so loading shows the message on screen and as a toast, and
		// starts nothing.
		Activity load = launch(LoadGameActivity.class, newGame("0", "99"));
		assertEquals("Sorry, no videos were found for this game.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sorry, no videos were found for this game.", text(load, R.id.progress_lbl));
		assertNull(shadowOf(load).getNextStartedActivity());

		// the phone holds as many items as the server, but playlist 1's videos are gone from it
		PersistentStore db = PersistentStore.getInstance(app());
		// Each item is copied as read, except that playlist 1 items get a prefixed video id that
		// no downloaded file matches.
		List<PlaylistItems> stored = new ArrayList<PlaylistItems>();
		for (int playlist = 1; playlist <= 7; playlist++) {
			for (PlaylistItems i : db.getAllVideos(playlist)) {
				stored.add(new PlaylistItems(i.getPlaylist_item_id(), playlist, playlist == 1 ? "gone" + i.getPlaylist_item_id() : i.getVideo_id(), i.getAnswer(), i.getAnswer_set()));
			}
		}
		db.setPlayListItems(stored);
		load = launch(LoadGameActivity.class, newGame("0", "1"));
		assertEquals("Sorry, the videos could not be downloaded. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(load).getNextStartedActivity());
	}

	// ---- helpers ----

	/** What SelectGamePlaylistActivity hands LoadGameActivity for a new game. */
	private static Intent newGame(String game_id, String playlist_id) {
		return new Intent(app(), LoadGameActivity.class).putExtra("game_id", game_id).putExtra("username", "")
				.putExtra("playlist_id", playlist_id).putExtra("playlist_type", "1");
	}

	/**
	 * Posts a round as another phone would: bob's items, each answered right in the given seconds.
	 * Returns the game id the server gives.
	 */
	private static long post(String username, String opponent, long game_id, int score, int seconds) throws Exception {
		// Each response marks its item right, with ANSWERS[i] and the time in milliseconds, so 3
		// seconds is sent as 3000.
		JSONArray responses = new JSONArray();
		String[] ids = BOB_ITEMS.split(",");
		for (int i = 0; i < ids.length; i++) {
			JSONObject r = new JSONObject();
			r.put("playlist_item_id", ids[i]);
			r.put("user_answer", ANSWERS[i]);
			r.put("user_correct_flag", "1");
			r.put("reponse_time", String.valueOf(seconds * 1000));
			responses.add(r);
		}
		// Game id 0 makes a new game; an id returned by an earlier post adds this player's round
		// to that game.
		String form = "username=" + username + "&opponent_username=" + opponent + "&game_id=" + game_id + "&score=" + score
				+ "&playlist_id=1&playlist_type=1&playlist_item_list=" + BOB_ITEMS + "&correct_count=5&gameResponses="
				+ URLEncoder.encode(responses.toJSONString(), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.game-server.example/app/games/postGame").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body, whose JSON holds game_id.
			return Long.parseLong(((JSONObject) JSONValue.parse(in.useDelimiter("\\A").next())).get("game_id").toString());
		}
	}

	private static View row(Activity activity, int position) {
		ListView list = view(activity, R.id.listview);
		// The row is built fresh from the adapter rather than taken from the laid-out children, so
		// any position works.
		return list.getAdapter().getView(position, null, list);
	}

	private static Activity openResults(Activity menu, int position) {
		row(menu, position).findViewById(R.id.clickarea).performClick();
		idle();
		Activity results = follow(menu);
		assertTrue(results instanceof ShowGameResults);
		return results;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = view(activity, R.id.listview);
		// Calls the list's item-click listener, passing the position as both position and id.
		list.performItemClick(row(activity, position), position, position);
		idle();
	}

	private static PlaylistItems item(String id) {
		// Looks the item up in the phone's local store, not on the server.
		return PersistentStore.getInstance(app()).getPlayListItem(Integer.parseInt(id));
	}

	/** Lets the count-down run, then answers each round right or wrong at once; returns the end screen. */
	private static Activity play(Activity game, boolean... right) {
		// The first seven seconds cover the count-down. After each answer two more seconds let the
		// next round begin, and after the last one the end screen is started.
		idleFor(7);
		String[] items = game.getIntent().getStringExtra("playlist_item_list").split(",");
		for (int round = 0; round < items.length; round++) {
			// right needs one value per item; with fewer, the array index throws.
			answerButton(game, item(items[round]), right[round]).performClick();
			idleFor(2);
		}
		return follow(game);
	}

	private static Button answerButton(Activity game, PlaylistItems item, boolean right) {
		for (int id : new int[] { R.id.answer_btn_1, R.id.answer_btn_2, R.id.answer_btn_3, R.id.answer_btn_4 }) {
			Button button = view(game, id);
			// Returns the first button whose label matches the answer when right is true, or the
			// first that does not match when it is false.
			if (button.getText().toString().equals(item.getAnswer()) == right) {
				return button;
			}
		}
		throw new AssertionError("no such answer for item " + item.getPlaylist_item_id());
	}
}
