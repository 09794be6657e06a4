/*
 * Stand-in for a device's launcher: the start command's entry, not a test of its own.
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dusername=alice
 * Starts the stand-in server, opens the app's launcher activity under Robolectric, types the username into
 * the dialog that asks for it, lets the tasks finish and prints what the screen shows.
 */
package com.rendavio.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.views.MainMenuFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() {
		StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(MainMenuFragmentActivity.class).setup().get();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			find(dialog.getWindow().getDecorView()).setText(System.getProperty("username", "player1"));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		List<String> lines = new ArrayList<String>();
		print(activity.findViewById(android.R.id.content), lines);
		for (String line : lines) System.out.println(line);
	}

	private static void idle() {
		for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper();
	}

	private static EditText find(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** Each visible text (buttons in brackets); a list's rows one a line, indented, their texts joined. */
	private static void print(View v, List<String> lines) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			lines.add(v instanceof Button ? "[" + text + "]" : text);
		}
		if (v instanceof ListView) {
			ListAdapter adapter = ((ListView) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				List<String> row = new ArrayList<String>();
				print(adapter.getView(i, null, (ListView) v), row);
				lines.add("    " + String.join(" | ", row));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), lines);
		}
	}
}
