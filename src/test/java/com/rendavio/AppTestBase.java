/*
 * Gives each Robolectric test class a common base. StubServer is started once per class, and
 * before each test its data is reset, AsyncTask work runs on the calling thread and app-wide
 * static fields are set to null. Tests then drive screens through launch, follow and idle, which
 * pump the main looper so that posted work and started activities settle before assertions. They
 * read each screen back as a flat list of strings with texts.
 */
package com.rendavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.stub.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared set-up: the stand-in server, tasks run in line, the app's singletons and the user reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Runs once per test class; each test only resets the server's data in resetState.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetState() throws Exception {
		StubServer.reset();
		// AsyncTask work runs on the calling thread as soon as it is executed, so a click followed
		// by idle already sees the task's result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields keep their values across tests in one JVM; setting these to null drops the
		// objects an earlier test left in them.
		clear("com.rendavio.PersistentStore", "mInstance");
		clear("com.zenvovio.analytics.PersistentAnalyticsStore", "mInstance");
		clear("com.zenvovio.analytics.LaserAnalytics", "laInstance");
		clear("com.zenvovio.analytics.LaserAnalytics", "db");
		clear("com.rendavio.fragments.MessageBoardFragment", "messageBoardFragment");
		clear("com.rendavio.fragments.MessageBoardTopicsFragment", "messageBoardTopicsFragment");
		clear("com.rendavio.fragments.MessageBoardThreadFragment", "messageBoardThreadFragment");
		clear("com.rendavio.fragments.MessageBoardCreateFragment", "messageBoardCreateFragment");
	}

	/**
	 * Passing null as the receiver works only because the field is static. A wrong class or field
	 * name fails the test with ClassNotFoundException or NoSuchFieldException.
	 */
	private static void clear(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A user who has chosen a name and whose data the server has sent. */
	protected static MyApplication signIn(String username) {
		// Only stores the name on the application; no request is made here.
		app().setUsername(username);
		return app();
	}

	protected static void idle() {
		// Repeats the idle pass five times, so work queued by work run in one pass also gets run.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
		}
	}

	protected static void idleFor(int seconds) {
		// Moves the looper clock on by the given seconds so that delayed messages falling due run,
		// then drains whatever they posted.
		ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
		idle();
	}

	protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// on return.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Opens the activity that the given one started last, as the system would. */
	protected static Activity follow(Activity from) {
		// getNextStartedActivity consumes the intent it returns, so a second call on the same
		// activity sees an earlier start, or none.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		try {
			// The class comes from the intent's component, and the same intent is handed on, so
			// the new screen reads the extras the app set.
			return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static <V extends View> V view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Every text the view tree shows, list rows included. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Hidden and gone views add nothing, and neither does anything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Buttons and edit fields extend TextView, so their labels are collected too.
			out.add(((TextView) view).getText().toString());
		}
		// A ListView's children are only the rows laid out on screen, so each row is built fresh
		// from the adapter instead. The children are not also walked, so no row is counted twice.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				collect(adapter.getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	protected static List<String> texts(Activity activity) {
		// The decor view is the window's root, so texts drawn around the content view are included
		// as well.
		return texts(activity.getWindow().getDecorView());
	}
}
