/*
 * Exercises the store and My Playlists screens against the stub server as user ann. Each test
 * first launches the main menu to bring ann's data to the phone, then opens the screen under test.
 * Purchases are checked on three levels: the toast, the row's buy button text, and ann's coins and
 * owned list on the server.
 */
package com.rendavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.rendavio.stub.StubServer;
import com.rendavio.views.MainMenuFragmentActivity;
import com.rendavio.views.MyPlaylistActivity;
import com.rendavio.views.SelectGamePlaylistActivity;
import com.rendavio.views.StoreActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The store and My Playlists. */
public class StoreTest extends AppTestBase {

	@Test
	public void storeSellsPlaylistsOfTheTypeForCoinsAndRefusesWhenShort() {
		signIn("ann");
		launch(MainMenuFragmentActivity.class); // brings ann's coins and playlists to the phone
		Activity playlists = launch(SelectGamePlaylistActivity.class, playlistChoice());
		view(playlists, R.id.store_btn).performClick();
		Activity store = follow(playlists);
		assertTrue(store instanceof StoreActivity);
		// The coin line comes first, and then each playlist takes three texts: price or "Owned",
		// name, type name. Only type 1 playlists are shown here.
		assertEquals(Arrays.asList("You have 5 coins",
				"Owned", "Starter Hits", "Guess The Artist",
				"3 coins", "Dance Floor", "Guess The Artist",
				"20 coins", "Legends", "Guess The Artist"), texts(store));

		// Legends costs 20 coins but ann has 5, so the buy is refused and nothing changes on the
		// screen or the server.
		Button legends = buyButton(store, 2);
		legends.performClick();
		idle();
		assertEquals("Not enough coins to buy this playlist", ShadowToast.getTextOfLatestToast());
		assertEquals("20 coins", legends.getText().toString());
		assertEquals(5L, StubServer.user("ann").get("coins"));

		// Dance Floor costs 3 coins: 5 - 3 = 2 remain, the button turns to "Owned", and the
		// server's owned list grows to three ids.
		Button dance_floor = buyButton(store, 1);
		dance_floor.performClick();
		idle();
		assertEquals("Purchased playlist successful!", ShadowToast.getTextOfLatestToast());
		assertEquals("Owned", dance_floor.getText().toString());
		assertEquals("You have 2 coins", texts(store).get(0));
		assertEquals(2L, StubServer.user("ann").get("coins"));
		assertEquals(Arrays.asList(1L, 2L, 3L), StubServer.user("ann").get("owned"));
		// the bought playlist can now be played
		playlists = launch(SelectGamePlaylistActivity.class, playlistChoice());
		// The playlist choice shows only owned playlists of the type, each row as a name followed
		// by an empty text.
		assertEquals(Arrays.asList("Starter Hits", "", "Dance Floor", ""), texts(view(playlists, R.id.listview)));
	}

	@Test
	public void myPlaylistsListsOwnedPlaylistsWithTypeAndOpensTheWholeStore() {
		signIn("ann");
		launch(MainMenuFragmentActivity.class);
		Activity mine = launch(MyPlaylistActivity.class);
		// Owned playlists of every type are listed, each with its type name.
		assertEquals(Arrays.asList("My Playlists", "Starter Hits", "Guess The Artist", "Starter Titles", "Guess The Title",
				"Store"), texts(mine));
		view(mine, R.id.store_btn).performClick();
		Activity store = follow(mine);
		assertTrue(store instanceof StoreActivity);
		List<String> shown = texts(store);
		// Opened from My Playlists, the store lists every type. With the coin line at 0 and three
		// texts per row, names fall at 2, 5, 8, ..., 17, and six rows give 1 + 6 × 3 = 19 texts.
		assertEquals(Arrays.asList("Starter Hits", "Starter Titles", "Dance Floor", "Slow Ballads", "Legends", "Deep Cuts"),
				Arrays.asList(shown.get(2), shown.get(5), shown.get(8), shown.get(11), shown.get(14), shown.get(17)));
		assertEquals(19, shown.size());
	}

	private static Intent playlistChoice() {
		// The choice asks for type "1" playlists with game_id "0" and an empty username.
		return new Intent(app(), SelectGamePlaylistActivity.class).putExtra("playlist_type", "1").putExtra("game_id", "0")
				.putExtra("username", "");
	}

	private static Button buyButton(Activity store, int position) {
		ListView list = view(store, R.id.listview);
		// Each call builds the row again from the adapter, so the returned button is not one the
		// list holds.
		View row = list.getAdapter().getView(position, null, list);
		return row.findViewById(R.id.buy_btn);
	}
}
