/*
 * Drives the social screens in Robolectric against the stub server: the leaderboard, the following
 * list, message boards with replies and new topics, and the user's own and other users' profiles.
 * Most tests prepare server data with LauncherTest.post, sign in, and open a section of the main
 * menu through section(). Board screens stack up inside the fragment container, so list() searches
 * only visible views for the list the user sees. Posting calls and clicks are followed by idle()
 * so queued work runs before the assertions.
 */
package com.rendavio;

import static com.rendavio.LauncherTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.rendavio.fragments.MessageBoardCreateFragment;
import com.rendavio.fragments.MessageBoardThreadFragment;
import com.rendavio.fragments.MessageBoardTopicsFragment;
import com.rendavio.stub.StubServer;
import com.rendavio.views.MainMenuFragmentActivity;
import com.rendavio.views.SelectAvatarActivity;
import com.rendavio.views.SelectGameTypeActivity;
import com.rendavio.views.UserProfileActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Leaderboard, following, message boards, own and other profiles. */
public class SocialTest extends AppTestBase {

	/**
	 * Games posted to this endpoint set scores on the stub server before any screen opens.
	 */
	private static final String POST_GAME = "http://api.game-server.example/app/games/postGame";
	private static final String ITEMS = "101,102,103,104,105";

	@Test
	public void leaderboardRanksAddsOwnRowAndOpensProfiles() throws Exception {
		MainMenuFragmentActivity activity = section("alice", R.id.leaderboard_btn);
		AbsListView list = list(activity);
		// Eleven rows: the ten ranked users plus a row for alice, who has no score yet and is
		// ranked 11.
		assertEquals(11, list.getAdapter().getCount());
		List<String> shown = texts(list);
		assertRow(shown, "5,500 Points\n 37 Wins", "1. rallybot01", "Rally bot number 1");
		assertRow(shown, "1,000 Points\n 10 Wins", "10. rallybot10", "Rally bot number 10");
		assertRow(shown, "0 Points\n 0 Win", "11. alice", "");

		// Position 1 is the second-ranked row, so the profile that opens is rallybot02's.
		click(list, 1);
		Activity profile = follow(activity);
		assertTrue(profile instanceof UserProfileActivity);
		assertTrue(texts(profile).containsAll(Arrays.asList("rallybot02", "5000", "Rally bot number 2")));

		// among the ten: no extra row
		post(POST_GAME, "username", "alice", "game_id", "-1", "score", "6000");
		// Tapping the section button again reloads the leaderboard with alice's new 6000 score.
		view(activity, R.id.leaderboard_btn).performClick();
		idle();
		assertEquals(10, list(activity).getAdapter().getCount());
		assertTrue(texts(list(activity)).contains("1. alice"));
	}

	@Test
	public void followingListsFollowedUsersAndOpensProfile() throws Exception {
		for (String friend : new String[] { "rallybot03", "rallybot07" }) {
			// Follows are added on the server directly, so the following screen has data before it
			// opens.
			post("http://api.example/app/friend/changeFriendStatus", "username", "alice", "friend_username", friend, "action", "add");
		}
		MainMenuFragmentActivity activity = section("alice", R.id.following_btn);
		AbsListView list = list(activity);
		assertEquals(2, list.getAdapter().getCount());
		assertRow(texts(list), "4500 Points\n 31 Wins", "rallybot03", "Rally bot number 3");

		// Position 1 is rallybot07, the second followed user, whose profile offers Unfollow
		// because alice already follows him.
		click(list, 1);
		Activity profile = follow(activity);
		assertTrue(texts(profile).containsAll(Arrays.asList("rallybot07", "Unfollow", "Rally bot number 7")));
	}

	@Test
	public void boardTopicMessagesAndReplyWithEnter() {
		MainMenuFragmentActivity activity = section("alice", R.id.boards_btn);
		assertTrue(texts(list(activity)).containsAll(Arrays.asList("General Chat", "Game Tips", "Playlist Requests")));

		// Tapping the first board opens the topics screen over the boards list, and the board
		// names drop out of the shown texts.
		click(list(activity), 0);
		View topics = MessageBoardTopicsFragment.getInstance().getView();
		assertEquals("General Chat", texts(topics).get(0));
		assertTrue(texts(topics).contains("Welcome to the boards!"));
		assertFalse(texts(activity).contains("Playlist Requests"));

		// The topics screen's list is now the visible one, so position 0 opens the first topic's
		// thread.
		click(list(activity), 0);
		View thread = MessageBoardThreadFragment.getInstance().getView();
		assertEquals("Welcome to the boards!", texts(thread).get(0));
		assertTrue(texts(thread).contains("Say hello and tell us your favourite band."));

		EditText reply = thread.findViewById(R.id.reply);
		reply.setText("Hello from alice \u2713");
		// Pressing Enter in the reply field submits the message; a successful submit clears the
		// field.
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("Message Submitted!", ShadowToast.getTextOfLatestToast());
		assertEquals("", reply.getText().toString());
		// the list is read back from the server
		assertTrue(texts(list(activity)).containsAll(Arrays.asList("Say hello and tell us your favourite band.", "Hello from alice \u2713")));
	}

	@Test
	public void newTopicRefusesEmptyTitleOrMessage() {
		MainMenuFragmentActivity activity = section("alice", R.id.boards_btn);
		// Board 1 is where the new topic is created, and the existing topic "Answer faster" is
		// already there.
		click(list(activity), 1);
		view(activity, R.id.new_btn).performClick();
		idle();
		View form = MessageBoardCreateFragment.getInstance().getView();
		assertTrue(texts(activity).contains("Start New Topic"));

		// Each row gives a title, a message and the expected toast. An empty title is reported
		// before an empty message, and only the third try is submitted.
		String[][] tries = { { "", "", "Please enter a title" }, { "Speed", "", "Please enter a message" },
				{ "Speed", "Answer in two seconds", "Message Submitted!" } };
		for (String[] t : tries) {
			((EditText) form.findViewById(R.id.topic_title)).setText(t[0]);
			((EditText) form.findViewById(R.id.message)).setText(t[1]);
			form.findViewById(R.id.submit_btn).performClick();
			idle();
			assertEquals(t[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(texts(activity).contains("Start New Topic"));
		List<String> topics = texts(list(activity));
		assertEquals(2, list(activity).getAdapter().getCount());
		// The new topic "Speed" must be listed above the older one; the list text is the failure
		// message.
		assertTrue(topics.toString(), topics.indexOf("Speed") < topics.indexOf("Answer faster"));
	}

	@Test
	public void failedReplyOrTopicKeepsTheTypedText() {
		// Both posting paths are marked down, so the reply and the new topic fail alike.
		StubServer.down("/app/messageboard/postMessage");
		StubServer.down("/rendavio/messageboard/post");
		MainMenuFragmentActivity activity = section("alice", R.id.boards_btn);
		click(list(activity), 0);
		click(list(activity), 0);
		EditText reply = MessageBoardThreadFragment.getInstance().getView().findViewById(R.id.reply);
		reply.setText("Hello from alice");
		reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("Error submitting message", ShadowToast.getTextOfLatestToast());
		// After a failed submit the typed reply stays in the field rather than being cleared.
		assertEquals("Hello from alice", reply.getText().toString());

		// The boards button brings back the board list before the second failure is tried on a new
		// topic.
		view(activity, R.id.boards_btn).performClick();
		idle();
		click(list(activity), 1);
		view(activity, R.id.new_btn).performClick();
		idle();
		View form = MessageBoardCreateFragment.getInstance().getView();
		((EditText) form.findViewById(R.id.topic_title)).setText("Speed");
		((EditText) form.findViewById(R.id.message)).setText("Answer in two seconds");
		form.findViewById(R.id.submit_btn).performClick();
		idle();
		assertEquals("Error submitting message", ShadowToast.getTextOfLatestToast());
		// The failed topic leaves the form open with the title and message still filled in.
		assertTrue(texts(activity).containsAll(Arrays.asList("Start New Topic", "Speed", "Answer in two seconds")));
	}

	@Test
	public void ownProfileShowsStatsEditsTaglineAndAvatar() throws Exception {
		// Two games and a profile update reach the server before sign-in; the 50% expected below
		// matches one of the two posted games.
		post(POST_GAME, "username", "alice", "game_id", "0", "score", "2000", "playlist_item_list", ITEMS);
		post(POST_GAME, "username", "alice", "game_id", "0", "score", "0", "playlist_item_list", ITEMS);
		post("http://api.example/app/user/updateprofile", "username", "alice", "profile_image_id", "2", "profile_tag", "Quiz fan");
		signIn("alice");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);
		view(menu, R.id.profileBar).performClick();
		Activity profile = follow(menu);
		List<String> shown = texts(profile);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("alice", "Quiz fan", "2000", "1", "50%")));
		// The own profile offers neither Follow nor Challenge.
		assertFalse(shown.contains("Follow") || shown.contains("Challenge"));
		assertEquals(Constants.avatars[2], avatarOf(view(profile, R.id.profileImg)));

		view(profile, R.id.profileImg).performClick();
		// The avatar tap starts an activity for a result. The test launches that activity with the
		// same intent, picks grid position 5, and hands the result back to the profile itself.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		Activity avatars = launch(SelectAvatarActivity.class, pick);
		click(view(avatars, R.id.avatar_grid), 5);
		ShadowActivity picked = shadowOf(avatars);
		assertEquals(Activity.RESULT_OK, picked.getResultCode());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, picked.getResultIntent());
		idle();
		assertEquals(Constants.avatars[5], avatarOf(view(profile, R.id.profileImg)));
		// The server now holds the picked avatar, and the tagline set earlier is unchanged.
		assertEquals(5L, alice().get("profile_image_id"));
		assertEquals("Quiz fan", alice().get("profile_tag"));

		// Each pair is a tagline and its expected toast: empty is refused, 41 characters are
		// refused, and a valid tagline shows no toast at all.
		String[][] tries = { { "", "Please enter a tagline" }, { "x".repeat(41), "Please keep it short" }, { "Top of the charts", null } };
		for (String[] t : tries) {
			view(profile, R.id.profileBar).performClick();
			AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(box).getView()).setText(t[0]);
			// Reset before each try, so a null toast text for the valid tagline shows that no
			// toast appeared.
			ShadowToast.reset();
			box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(t[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(texts(profile).contains("Top of the charts"));
		assertEquals("Top of the charts", alice().get("profile_tag"));
		// Saving the tagline does not reset the avatar on the server.
		assertEquals(5L, alice().get("profile_image_id"));
	}

	@Test
	public void otherProfileFollowUnfollowAndChallenge() {
		signIn("alice");
		Intent intent = new Intent(app(), UserProfileActivity.class).putExtra("username", "rallybot05");
		Activity profile = launch(UserProfileActivity.class, intent);
		assertTrue(texts(profile).containsAll(Arrays.asList("rallybot05", "Rally bot number 5", "3500", "25", "68%", "Follow", "Challenge")));
		view(profile, R.id.profileImg).performClick();
		// On another user's profile the avatar tap starts nothing.
		assertNull(shadowOf(profile).getNextStartedActivity());

		String[][] steps = { { "Following User", "[rallybot05]" }, { "Unfollowed User", "[]" } };
		for (String[] step : steps) {
			// Whether a step follows is read from the expected list text: "[rallybot05]" is longer
			// than two characters so the step follows, and "[]" unfollows.
			boolean following = step[1].length() > 2;
			view(profile, following ? R.id.add_friend_btn : R.id.remove_friend_btn).performClick();
			idle();
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			// After each step the follow and unfollow buttons swap visibility, and the server's
			// following list changes to match.
			assertEquals(following ? View.GONE : View.VISIBLE, view(profile, R.id.add_friend_btn).getVisibility());
			assertEquals(following ? View.VISIBLE : View.GONE, view(profile, R.id.remove_friend_btn).getVisibility());
			assertEquals(step[1], String.valueOf(alice().get("following")));
		}

		view(profile, R.id.challenge_btn).performClick();
		// Challenge opens the game-type choice with game_id "0" and the other user's name.
		Intent challenge = shadowOf(profile).getNextStartedActivity();
		assertEquals(SelectGameTypeActivity.class.getName(), challenge.getComponent().getClassName());
		assertEquals("0", challenge.getStringExtra("game_id"));
		assertEquals("rallybot05", challenge.getStringExtra("username"));
	}

	private static Map<String, Object> alice() {
		return StubServer.user("alice");
	}

	/** The launcher signed in as the user, with one section opened. */
	private static MainMenuFragmentActivity section(String username, int button) {
		signIn(username);
		MainMenuFragmentActivity activity = launch(MainMenuFragmentActivity.class);
		// The click is followed by idle so the section's data has loaded before the test reads the
		// screen.
		view(activity, button).performClick();
		idle();
		return activity;
	}

	/** The list the user sees now (message board screens stack up hidden in the container). */
	private static AbsListView list(Activity activity) {
		AbsListView found = shownList(view(activity, R.id.main_fragment_container));
		if (found == null) throw new AssertionError("no list shown");
		return found;
	}

	private static AbsListView shownList(View view) {
		// A view that is not VISIBLE is skipped with everything under it, so lists in hidden board
		// screens are never returned.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof AbsListView) return (AbsListView) view;
		// Depth first, the first visible list found in child order is the one used.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AbsListView found = shownList(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static void click(AbsListView list, int position) {
		// The row view comes fresh from the adapter, and the position is passed as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void assertRow(List<String> shown, String... row) {
		// indexOfSubList matches only when the row's texts are next to each other and in this
		// order; the full text list is the failure message.
		assertTrue(shown.toString(), Collections.indexOfSubList(shown, Arrays.asList(row)) >= 0);
	}

	private static int avatarOf(ImageView image) {
		// The image is compared by the resource id its drawable was created from, so it can be
		// checked against Constants.avatars.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
