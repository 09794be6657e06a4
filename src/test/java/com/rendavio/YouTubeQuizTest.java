/*
 * Plays the YouTube quiz in StartGameActivity against the stub server's questions. The main test
 * reaches the quiz the way a user would: the start button, the dialog, then the mode choice. It
 * answers five questions, alternating right and wrong picks, and checks the button colours, the
 * three-second delay, the end screen and the server's score and coins. Other tests cover questions
 * that fail to load and the back-button confirmation. catalogItem reads the expected questions
 * from the same catalog resource the stub server uses.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.stub.StubServer;
import com.rendavio.views.MainMenuFragmentActivity;
import com.rendavio.views.ShowGameEnd;
import com.rendavio.views.StartGameActivity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The YouTube quiz (StartGameActivity), opened from the game-mode choice, against the server's questions. */
public class YouTubeQuizTest extends AppTestBase {

	@Test
	public void quizFromTheModeChoiceShowsTheQuestionsColoursAnswersMovesOnAfterThreeSecondsAndEndsSolo() throws Exception {
		signIn("quizzer");
		// an earlier video game's answer is still in the table
		PersistentStore.getInstance(app()).setGameResponse(999, "Old Song", "Old Answer", 1, 2000, "Old Song,B,C,D");
		MainMenuFragmentActivity menu = launch(MainMenuFragmentActivity.class);
		menu.findViewById(R.id.start_btn).performClick();
		// The dialog's negative button leads to the game-mode choice, where the quiz button opens
		// StartGameActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Activity mode = follow(menu);
		mode.findViewById(R.id.quiz_btn).performClick();
		idle();
		StartGameActivity quiz = (StartGameActivity) follow(mode);
		List<String> picked = new ArrayList<String>();
		int[] ids = { R.id.answer_btn_1, R.id.answer_btn_2, R.id.answer_btn_3, R.id.answer_btn_4, R.id.answer_btn_5 };
		List<Button> buttons = new ArrayList<Button>();
		for (int id : ids) {
			buttons.add((Button) view(quiz, id));
		}
		for (int q = 0; q < 5; q++) {
			// the server's questions go over the catalog's items in turn: item q's choices, then a fifth
			JSONObject item = catalogItem(q);
			List<String> shown = texts(buttons);
			// The first four buttons show the item's answer_set in its stored order; the fifth
			// holds the extra choice.
			assertEquals(Arrays.asList(((String) item.get("answer_set")).split(",")), shown.subList(0, 4));
			int right = shown.indexOf(item.get("answer"));
			// Even questions take the right answer and odd ones take the next button, wrapping:
			// with the right answer at index 4 the pick is (4 + 1) % 5 = 0. Three of the five
			// answers are right, which gives the score of 3 below.
			int pick = q % 2 == 0 ? right : (right + 1) % 5;
			picked.add(shown.get(pick));
			buttons.get(pick).performClick();
			// a second tap within the delay is not taken
			buttons.get(right).performClick();
			// The right answer turns green even when it was not picked, a wrong pick turns red,
			// and the rest turn grey.
			assertEquals(R.drawable.green_button, background(buttons.get(right)));
			if (pick != right) {
				assertEquals(R.drawable.red_button, background(buttons.get(pick)));
			}
			for (int other = 0; other < 5; other++) {
				if (other != right && other != pick) {
					assertEquals(R.drawable.grey_button, background(buttons.get(other)));
				}
			}
			// Two seconds in, the same question is still shown; after the third second the next
			// one has loaded.
			idleFor(2);
			assertEquals(shown, texts(buttons));
			idleFor(1);
		}
		Activity end = follow(quiz);
		assertTrue(end instanceof ShowGameEnd);
		// After the fifth answer the quiz finishes itself and opens the end screen.
		assertTrue(quiz.isFinishing());
		assertEquals("Here's 1 coin for playing!", ((TextView) view(end, R.id.firstLine)).getText().toString());
		assertEquals("3", ((TextView) view(end, R.id.userPointsLbl)).getText().toString());
		assertEquals(3L, StubServer.user("quizzer").get("score"));
		assertEquals(6L, StubServer.user("quizzer").get("coins"));
		// the results list this quiz's own answers, one row of four texts each
		end.findViewById(R.id.show_results_btn).performClick();
		List<String> rows = texts((View) view(end, R.id.listview));
		List<String> listed = new ArrayList<String>();
		// Each results row takes four texts, the first being the answer picked, so the rows must
		// list this quiz's picks in order and not the older response stored above.
		for (int row = 0; row < rows.size(); row += 4) {
			listed.add(rows.get(row));
		}
		assertEquals(picked, listed);
	}

	@Test
	public void failedQuestionsAreToldAndATapBeforeAQuestionIsIgnored() {
		// With the questions endpoint down, the quiz reports the failure and a tap on an answer
		// button does not end it.
		StubServer.down("/rendavio/games/getQuestions");
		StartGameActivity quiz = launch(StartGameActivity.class);
		assertEquals("Sorry, the questions could not be loaded. Please try again.", ShadowToast.getTextOfLatestToast());
		quiz.findViewById(R.id.answer_btn_1).performClick();
		assertFalse(quiz.isFinishing());
	}

	@Test
	public void backAsksBeforeEndingTheGame() {
		StartGameActivity quiz = launch(StartGameActivity.class);
		quiz.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("End Game?", String.valueOf(shadowOf(dialog).getTitle()));
		// The negative button keeps the game running; the positive one finishes it and returns to
		// the main menu.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(quiz.isFinishing());
		quiz.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(quiz.isFinishing());
		assertEquals(MainMenuFragmentActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
	}

	private static List<String> texts(List<Button> buttons) {
		List<String> out = new ArrayList<String>();
		for (Button button : buttons) {
			out.add(button.getText().toString());
		}
		return out;
	}

	private static int background(Button button) {
		// The background is identified by the resource id its drawable was created from.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static JSONObject catalogItem(int index) throws Exception {
		// The catalog is parsed again on each call, and try-with-resources closes the reader even
		// when parsing throws.
		try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("/stub-catalog.json"), "UTF-8")) {
			JSONObject catalog = (JSONObject) new JSONParser().parse(in);
			return (JSONObject) ((JSONArray) catalog.get("items")).get(index);
		}
	}
}
