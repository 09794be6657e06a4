/*
 * Tests the analytics library as the app's screens call it: device registration, batching of
 * tracked events, retry after a failed post, app version changes, experiments and user groups, and
 * a database upgrade. The analytics instance and its database outlive a single launch. restart()
 * clears the static instance so the next activity start behaves like a fresh app start over the
 * same stored data. network() sets the shadow connectivity type, which decides whether anything is
 * sent, and records() reads what the stub server received, filtered by record type.
 */
package com.zenvovio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rendavio.AppTestBase;
import com.rendavio.stub.StubServer;
import com.rendavio.views.SettingsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The analytics library as the app's screens use it (each calls activityStart and track). */
public class AnalyticsTest extends AppTestBase {

	@Test
	public void activityStartRegistersTheDeviceOnceAndSendsItOnWifiOnly() throws Exception {
		// On mobile data the device gets a uuid stored, but no device record is sent.
		network(ConnectivityManager.TYPE_MOBILE);
		launch(SettingsActivity.class);
		String uuid = LaserAnalytics.getDB().getDeviceUUID();
		assertNotNull(uuid);
		assertEquals(0, records("device").size());

		network(ConnectivityManager.TYPE_WIFI);
		// Two restarts on Wi-Fi still leave one device row, and the device is sent only once with
		// its original uuid.
		restart();
		launch(SettingsActivity.class);
		restart();
		launch(SettingsActivity.class);
		assertEquals(1, DatabaseUtils.queryNumEntries(LaserAnalytics.getDB().getReadableDatabase(), "device"));
		List<Map<String, String>> sent = records("device");
		assertEquals(1, sent.size());
		assertEquals(uuid, sent.get(0).get("uuid"));
		// The message is the text of a JSON array whose first object carries the uuid.
		assertEquals(uuid, new JSONArray(sent.get(0).get("message")).getJSONObject(0).getString("uuid"));
	}

	@Test
	public void trackSendsStoredEventsInBatchesOfTwentyOnWifiOnly() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		launch(SettingsActivity.class);
		PersistentAnalyticsStore store = LaserAnalytics.getDB();
		// Launching the screen already stored one event, so tracking stops at 19 stored; the
		// twentieth event then triggers a single post of all 20 and empties the store.
		while (store.getNumStoredActivity() < 19) {
			LaserAnalytics.getInstance().track("click", "button");
		}
		assertEquals(0, records("activity").size());
		LaserAnalytics.getInstance().track("click", "twentieth");
		List<Map<String, String>> sent = records("activity");
		assertEquals(1, sent.size());
		JSONArray events = new JSONArray(sent.get(0).get("message"));
		assertEquals(20, events.length());
		assertEquals("twentieth", events.getJSONObject(19).getString("activity_value"));
		assertEquals(0, store.getNumStoredActivity());

		// On mobile data 20 events pile up and nothing more is posted.
		network(ConnectivityManager.TYPE_MOBILE);
		for (int i = 0; i < 20; i++) {
			LaserAnalytics.getInstance().track("click", "button");
		}
		assertEquals(20, store.getNumStoredActivity());
		assertEquals(1, records("activity").size());

		network(ConnectivityManager.TYPE_WIFI);
		LaserAnalytics.getInstance().track("click", "back on wifi");
		// Back on Wi-Fi one more event sends all 21 stored events in one post, so a batch is not
		// cut at 20.
		assertEquals(21, new JSONArray(records("activity").get(1).get("message")).length());
		assertEquals(0, store.getNumStoredActivity());
	}

	@Test
	public void aFailedPostKeepsTheEventsAndDeviceInfoToSendNextTime() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		StubServer.down("/tracker/post");
		launch(SettingsActivity.class);
		PersistentAnalyticsStore store = LaserAnalytics.getDB();
		for (int i = 0; i < 19; i++) {
			LaserAnalytics.getInstance().track("click", "button");
		}
		// Nineteen tracked events plus the one from the launch make 20; the failed post keeps them
		// all.
		assertEquals(20, store.getNumStoredActivity());

		// With the server working again, a fresh start sends the device record it could not send
		// before, plus the 20 kept events and the new launch's event, 21 in all.
		StubServer.reset();
		restart();
		launch(SettingsActivity.class);
		assertEquals(1, records("device").size());
		assertEquals(21, new JSONArray(records("activity").get(0).get("message")).length());
		assertEquals(0, store.getNumStoredActivity());
	}

	@Test
	public void anApplicationContextCanSetUpTheLibrary() {
		// Setting up with the application context alone is enough to create a device uuid.
		LaserAnalytics.getInstance().setContext(app(), "YOUR_LASER_ANALYTICS_KEY");
		assertNotNull(LaserAnalytics.getDB().getDeviceUUID());
	}

	@Test
	public void aChangedAppVersionIsStoredAndSent() throws Exception {
		launch(SettingsActivity.class);
		assertEquals("1.0", LaserAnalytics.getDB().getAppVersion());
		restart();
		launch(SettingsActivity.class);
		// Starting again with the same version sends no version record.
		assertEquals(0, records("appVersion").size());

		Context app = app();
		// The version is changed through the shadow package manager so the next start sees "1.1".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		restart();
		launch(SettingsActivity.class);
		assertEquals("1.1", LaserAnalytics.getDB().getAppVersion());
		List<Map<String, String>> sent = records("appVersion");
		assertEquals(1, sent.size());
		assertEquals("1.1", new JSONArray(sent.get(0).get("message")).getJSONObject(0).getString("applicationVer"));
	}

	@Test
	public void initFetchesExperimentsAndTheGroupWhichIsSetOnlyOnce() {
		launch(SettingsActivity.class);
		LaserAnalytics analytics = LaserAnalytics.getInstance();
		// The group stays 0 until init has fetched it.
		assertEquals(0, analytics.getUserGroup());
		analytics.init();
		idle();
		// the stand-in puts the first device in group 1; the catalog's experiments 1 and 2 have groups 1 and 2
		assertEquals(1, analytics.getUserGroup());
		assertEquals(2, analytics.getVariationGroupID(1, "store_banner"));
		assertEquals(1, analytics.getVariationGroupID(2, "control"));
		// An experiment id with no data gives group 0.
		assertEquals(0, analytics.getVariationGroupID(3, "control"));
		assertEquals(1, records("updateGroupId").size());

		// A group set after one is already known changes neither the group nor what is sent.
		LaserAnalytics.getDB().setGroup(2);
		assertEquals(1, analytics.getUserGroup());
		assertEquals(1, records("updateGroupId").size());
	}

	@Test
	public void anUpgradedDatabaseGainsTheExperimentTableAndKeepsItsDevice() {
		// Builds a version 1 database holding only the device and activity tables and one device
		// row. The upgrade on the next launch must keep that device and add what init needs for
		// experiments.
		SQLiteDatabase old = app().openOrCreateDatabase("LASERanalytics.db", 0, null);
		old.execSQL(Constants.CREATE_DEVICE_TABLE);
		old.execSQL(Constants.CREATE_ACTIVITY_TABLE);
		old.execSQL("INSERT INTO device (uuid, applicationName, applicationVer) VALUES (?, ?, ?)",
				new Object[] { "old-device", "RendaVio", "1.0" });
		old.setVersion(1);
		old.close();
		launch(SettingsActivity.class);
		assertEquals("old-device", LaserAnalytics.getDB().getDeviceUUID());
		LaserAnalytics.getInstance().init();
		idle();
		assertEquals(2, LaserAnalytics.getInstance().getVariationGroupID(1, "store_banner"));
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the network type changes; the network is always reported as connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** As when the app starts again: a new LaserAnalytics over the same stored data. */
	private static void restart() throws Exception {
		Field instance = LaserAnalytics.class.getDeclaredField("laInstance");
		// setAccessible lets the test write the static field whatever its declared access.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static List<Map<String, String>> records(String type) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		// Only records whose "type" equals the argument are kept, in the order the server received
		// them.
		for (Map<String, String> record : StubServer.analyticsRecords()) {
			if (type.equals(record.get("type"))) {
				out.add(record);
			}
		}
		return out;
	}
}
