/*
 * Gets a video game ready to play. It fetches the playlist items from the server and refreshes the
 * local store with them, chooses which items this game uses, downloads any video not yet on the
 * device, and then hands off to StartGameVideoActivity. Each step runs from the completion
 * callback of the step before it, on the UI thread: onCreate, getPlaylistItemsTask, loadItems,
 * downloadVideosTask, then startGame. game_id, username, playlist_id, playlist_type and
 * playlist_item_list come from the intent, the stored game or loadItems, and are passed on as
 * string extras. Any failure stops on this screen and shows a message where the progress bar was.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Game;
import com.rendavio.models.PlaylistItems;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LoadGameActivity extends Activity {

	private String TAG = "LoadGameActivity";

	protected MyApplication app;

	Context context;

	// my db instance
	private PersistentStore db;

	// views
	private TextView progress_lbl;
	private ProgressBar progress_bar;

	// game info, handed on to the game as strings
	private String game_id;
	private String username;
	private String playlist_id;
	private String playlist_type;
	private String playlist_item_list;
	/**
	 * Videos are looked up and written here as "<yt id>.mp4".
	 */
	private File PATH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Animates this screen in; onPause swaps the animations for leaving.
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_load_game);
		getActionBar().hide();

		context = getApplicationContext();
		app = (MyApplication) getApplication();

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", "LoadGameActivity");

		// Database
		if(db == null) db = PersistentStore.getInstance(context);

		// the game plays the videos from here
		PATH = getExternalFilesDir(null);

		progress_lbl = (TextView) findViewById(R.id.progress_lbl);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		progress_lbl.setText("Loading game");

		// get the game, opponent, playlist and type
		Intent i = getIntent();
		game_id = i.getStringExtra("game_id");
		username = i.getStringExtra("username");
		playlist_id = i.getStringExtra("playlist_id");
		playlist_type = i.getStringExtra("playlist_type");

		// answering a game: its opponent (the game's "username"), playlist and items
		if (Integer.parseInt(game_id) > 0) {
			// game_id must be a numeric string, or parseInt throws. Only a positive id is looked
			// up in the store.
			Game game = db.get_game(Integer.parseInt(game_id));
			// Extras sent by the caller win over the stored game. Only the ones that are null are
			// filled from it.
			if (username == null) username = game.getOpponent_name();
			if (playlist_id == null) playlist_id = String.valueOf(game.getPlaylist_id());
			// For a stored game, the item list is fixed here. For any other id, loadItems builds
			// it.
			playlist_item_list = game.getPlaylist_item_list();
		}

		// The items are refreshed before loadItems runs, so the store holds the server's items
		// when the game picks them.
		new getPlaylistItemsTask().execute(app.getUsername());
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

	// picks the items of this game and downloads their videos
	private void loadItems() {
		List<PlaylistItems> items = new ArrayList<PlaylistItems>();
		try {
			// The same test as in onCreate, so a stored game replays exactly its own items.
			if (Integer.parseInt(game_id) > 0) {
				// the game's own items
				String[] item_ids = playlist_item_list.split(",");
				for (int i = 0; i < item_ids.length; i++) {
					// A non-numeric id makes parseInt throw, and the catch below also empties the
					// list.
					PlaylistItems item = db.getPlayListItem(Integer.parseInt(item_ids[i]));
					if (item == null) {
						// A game with one item missing is not played in part. For example, with
						// "12,7,30" and no item 7, nothing is played.
						items.clear();
						break;
					}
					items.add(item);
				}
			} else {
				// five items of the playlist chosen at random
				List<PlaylistItems> all_items = db.getAllVideos(Integer.parseInt(playlist_id));
				// The shuffle works in place on the list the store returned, so each new game gets
				// a different selection.
				Collections.shuffle(all_items);
				List<String> item_ids = new ArrayList<String>();
				// At most five items are taken. A playlist of 8 gives 5, a playlist of 3 gives all
				// 3.
				for (int i = 0; i < all_items.size() && i < 5; i++) {
					items.add(all_items.get(i));
					item_ids.add(String.valueOf(all_items.get(i).getPlaylist_item_id()));
				}
				// The chosen ids are stored as a comma-separated list, for example "4,9,2,11,6",
				// in the same format a stored game uses.
				playlist_item_list = TextUtils.join(",", item_ids);
			}
		} catch (Exception e) {
			e.printStackTrace();
			items.clear();
		}

		// This one check covers an empty playlist, a missing item and any exception above.
		if (items.size() == 0) {
			showError("Sorry, no videos were found for this game.");
			return;
		}

		// The video ids keep the same order as the items, so they line up with playlist_item_list.
		String[] yt_ids = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			yt_ids[i] = items.get(i).getVideo_id();
		}
		new downloadVideosTask().execute(yt_ids);
	}

	private void startGame() {
		Intent intent = new Intent(getApplicationContext(), StartGameVideoActivity.class);
		intent.putExtra("game_id", game_id);
		intent.putExtra("username", username);
		intent.putExtra("playlist_item_list", playlist_item_list);
		intent.putExtra("playlist_type", playlist_type);
		intent.putExtra("playlist_id", playlist_id);
		startActivity(intent);
		// finish removes the loading screen, so pressing back from the game does not come back
		// here.
		finish();
	}

	/**
	 * The bar is hidden and the message stays on screen. This screen offers no retry.
	 */
	private void showError(String message) {
		progress_bar.setVisibility(View.GONE);
		progress_lbl.setText(message);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// background task that brings the playlist items from the server
	private class getPlaylistItemsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				// A null username throws here, and the empty catch below leaves the result as an
				// empty string.
				String username = params[0].toString();

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://game-server.example/rendavio/playlist/getPlaylistItems");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("username", username));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				InputStream is = null;

				// If getting the entity fails, is stays null and the reader below throws. That is
				// logged, and the result stays empty.
				if(response != null){
					try{
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					}catch(Exception e){
						Log.e(TAG, "Error in http connection "+e.toString());
					}
				}

				//convert response to string
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null){
						// Each line gets its newline back, which makes no difference to the JSON
						// parse.
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				}catch(Exception e){
					Log.e(TAG, "Error converting result "+e.toString());
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (Exception e) {

			}

			return result;
		}

		protected void onPostExecute(String result) {
			try {
				// Expects a JSON array of objects with id, playlist_id, yt_id, answer and
				// answer_set. An empty or malformed reply throws and is caught below, which leaves
				// the stored items as they were.
				JSONArray resultParsed = (JSONArray) JSONValue.parse(result);
				// The stored items are rewritten only when the store's flag for this item count is
				// true.
				if (db.getPlayListItemsUpdateFlag(resultParsed.size())) {
					List<PlaylistItems> playlist_items = new ArrayList<PlaylistItems>();
					for (int i = 0; i < resultParsed.size(); i++) {
						JSONObject resultItem = (JSONObject) resultParsed.get(i);
						int id = Integer.parseInt(resultItem.get("id").toString());
						int item_playlist_id = Integer.parseInt(resultItem.get("playlist_id").toString());
						String yt_id = resultItem.get("yt_id").toString();
						String answer = resultItem.get("answer").toString();
						String answer_set = resultItem.get("answer_set").toString();
						playlist_items.add(new PlaylistItems(id, item_playlist_id, yt_id, answer, answer_set));
					}
					db.setPlayListItems(playlist_items);
				}
			}
			catch (Exception e) { e.printStackTrace(); }

			// Runs whether or not the refresh worked, so the game can still use the items already
			// stored.
			loadItems();
		}
	}

	// background task that downloads each video not stored yet
	private class downloadVideosTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... yt_ids) {
			for (int i = 0; i < yt_ids.length; i++) {
				File video_file = new File(PATH, yt_ids[i] + ".mp4");
				// Videos already on the device are skipped, so a retry downloads only the missing
				// ones.
				if (video_file.exists()) continue;

				// Progress numbers start at 1. Skipped videos publish nothing, so the count can
				// jump, for example from 1 of 5 straight to 4 of 5.
				publishProgress(i + 1, yt_ids.length);
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet("http://game-server.example/rendavio/videos/" + yt_ids[i] + ".mp4");
					HttpResponse response = httpclient.execute(httpget);
					// Any status other than 200 stops the whole batch. Later videos are not tried,
					// and the ones already downloaded are kept.
					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(TAG, "Video not found: " + yt_ids[i]);
						return false;
					}

					InputStream is = response.getEntity().getContent();
					OutputStream os = new FileOutputStream(video_file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.close();
					is.close();
				} catch (Exception e) {
					Log.e(TAG, "Error downloading video " + e.toString());
					// no half written video is left behind
					video_file.delete();
					return false;
				}
			}
			// Returns true only when every video was already present or has now been downloaded.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// For publishProgress(2, 5), the label reads "Downloading video 2 of 5" and the bar is
			// set to 2 out of a maximum of 5.
			progress_lbl.setText("Downloading video " + values[0] + " of " + values[1]);
			progress_bar.setMax(values[1]);
			progress_bar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				startGame();
			} else {
				showError("Sorry, the videos could not be downloaded. Please try again.");
			}
		}
	}
}
