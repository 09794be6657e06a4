/*
 * Checks the app's SQLite store through its public calls: which tables a fresh database has, which
 * tables each upgrade empties, how playlists are filtered by type, when playlist items need
 * updating, and how a purchase is recorded. Before every test, openStore takes the store singleton
 * from the app context and keeps its writable database. fill() leaves one row in each of the four
 * tables, and counts() then shows which of those tables an upgrade cleared.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.rendavio.models.Game;
import com.rendavio.models.Playlist;
import com.rendavio.models.PlaylistItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules of the app's SQLite store. */
public class PersistentStoreTest extends AppTestBase {
	/**
	 * The order here is the order counts() reports in, so each upgrade assertion reads games,
	 * playlist items, game responses, playlists from left to right.
	 */
	private static final String[] TABLES = { "rendavio_games", "rendavio_playlist_item", "rendavio_game_responses",
			"rendavio_playlists" };

	private PersistentStore store;
	private SQLiteDatabase db;

	@Before
	public void openStore() {
		store = PersistentStore.getInstance(app());
		db = store.getWritableDatabase();
	}

	@Test
	public void aFreshDatabaseHasTheFourTables() {
		List<String> tables = new ArrayList<String>();
		// The LIKE filter keeps SQLite's own and Android's metadata tables out of the list, and
		// ORDER BY name makes the expected string alphabetical rather than in TABLES order.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'rendavio%' ORDER BY name", null);
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		assertEquals("[rendavio_game_responses, rendavio_games, rendavio_playlist_item, rendavio_playlists]", tables.toString());
		fill();
		// Reading game 9 back by id shows the new tables accept and return rows, not only that
		// they exist.
		assertEquals("rallybot01", store.get_game(9).getOpponent_name());
	}

	@Test
	public void upgradesRebuildFromTheirVersionDownToFour() {
		fill();
		// An upgrade from 4 to 4 or from 4 to 5 keeps every row, as the following [1, 1, 1, 1]
		// shows.
		store.onUpgrade(db, 4, 4);
		store.onUpgrade(db, 4, 5);
		assertEquals("[1, 1, 1, 1]", counts());
		// Starting from full tables, the counts show what each old version clears: from 3 only
		// playlists, from 2 also games, and from 1 also game responses, while playlist items
		// survive every case.
		store.onUpgrade(db, 3, 4);
		assertEquals("[1, 1, 1, 0]", counts());
		fill();
		store.onUpgrade(db, 2, 3);
		assertEquals("[0, 1, 1, 0]", counts());
		fill();
		store.onUpgrade(db, 1, 2);
		assertEquals("[0, 1, 0, 0]", counts());
		fill();
		// 2 to 4 gives the same counts as 2 to 3, so what is rebuilt follows the old version, not
		// the new one.
		store.onUpgrade(db, 2, 4);
		assertEquals("[0, 1, 1, 0]", counts());
		fill();
		assertEquals("101,102", store.get_game(9).getPlaylist_item_list());
	}

	@Test
	public void allPlaylistsOfTypeZeroAreEveryTypeOnSale() {
		// Fan Favorites, the only playlist whose last argument is 1, is missing from both results;
		// type 2 keeps only Slow Ballads.
		store.setPlayList(Arrays.asList(playlist(3, "Dance Floor", 1, 3, 0, 2), playlist(4, "Slow Ballads", 2, 2, 0, 2),
				playlist(7, "Fan Favorites", 2, 1, 0, 1)));
		assertEquals("[Slow Ballads, Dance Floor]", names(store.getAllPlaylists(0)));
		assertEquals("[Slow Ballads]", names(store.getAllPlaylists(2)));
	}

	@Test
	public void itemsNeedUpdatingUnlessTheCountsAreEqual() {
		// With three items stored, the flag is false only for a count of 3, so both a larger and a
		// smaller count ask for an update.
		store.setPlayListItems(Arrays.asList(item(101), item(102), item(103)));
		assertFalse(store.getPlayListItemsUpdateFlag(3));
		assertTrue(store.getPlayListItemsUpdateFlag(4));
		assertTrue(store.getPlayListItemsUpdateFlag(2));
	}

	@Test
	public void setPurchasedMarksThePlaylistOwned() {
		// Both playlists go in with purchased set to 0, so My Playlists starts empty until
		// setPurchased marks id 4.
		store.setPlayList(Arrays.asList(playlist(3, "Dance Floor", 1, 3, 0, 2), playlist(4, "Slow Ballads", 2, 5, 0, 2)));
		assertEquals("[]", names(store.getMyPlaylist()));
		store.setPurchased(4);
		assertEquals("[Slow Ballads]", names(store.getMyPlaylist()));
	}

	private void fill() {
		store.setGameList(Arrays.asList(new Game(9, 1, 1, 0, "me", 300, 2, 0, "rallybot01", 200, 1, 1, "101,102")));
		store.setPlayListItems(Arrays.asList(item(101)));
		// Clearing first keeps the response table at a single row however many times fill runs.
		store.clearGameResponse();
		store.setGameResponse(101, "Velvet Static", "Moonrail", 0, 4000, "Kite Parade,Velvet Static,Moonrail");
		store.setPlayList(Arrays.asList(playlist(7, "Fan Favorites", 2, 10, 1, 1)));
	}

	private String counts() {
		List<Long> counts = new ArrayList<Long>();
		for (String table : TABLES) {
			counts.add(DatabaseUtils.queryNumEntries(db, table));
		}
		return counts.toString();
	}

	private static Playlist playlist(int id, String name, int type, int coins, int purchased, int status) {
		return new Playlist(id, name, "Various Artists", type, 1, coins, purchased, status);
	}

	private static PlaylistItems item(int id) {
		// The clip string is built from the id, so item(101) gives "rdv101clip".
		return new PlaylistItems(id, 1, "rdv" + id + "clip", "Velvet Static", "Kite Parade,Velvet Static,Echo Valley,Ember Road");
	}

	private static String names(List<Playlist> playlists) {
		// Names are kept in the order the store returned the playlists, so the assertions also
		// check that order.
		List<String> names = new ArrayList<String>();
		for (Playlist playlist : playlists) {
			names.add(playlist.getName());
		}
		return names.toString();
	}
}
