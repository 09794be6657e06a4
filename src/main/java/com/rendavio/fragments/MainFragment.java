/*
 * Shows the signed-in user's profile bar and a list of their games. Views are bound in
 * onActivityCreated. onStart reads session values from MyApplication, wires the start and profile
 * buttons, shows a one-row placeholder list and loads the profile image. onResume, which follows
 * every onStart, runs getGameListTask when a connection exists. That task posts the username,
 * parses the JSON reply on the UI thread, stores every Game in PersistentStore and rebuilds
 * MySimpleArrayAdapter from parallel arrays, where index i describes row i. The inner classes
 * share the fragment's app, db and view fields, so these must be set before the task's result or
 * any row click arrives.
 */
package com.rendavio.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.Util;
import com.rendavio.models.Game;
import com.rendavio.tasks.updateUserTask;
import com.rendavio.views.MainMenuFragmentActivity;
import com.rendavio.views.SelectGameModeActivity;
import com.rendavio.views.ShowGameOpponent;
import com.rendavio.views.ShowGameResults;
import com.rendavio.views.UserProfileActivity;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MainFragment extends Fragment {
	private String TAG = MainFragment.class.getSimpleName();
	private Context context;
	private TextView title_lbl;
	private String username;
	private String regId;
	/**
	 * Directory holding the cached profile image, saved as username + ".jpg"; refreshProfileImg
	 * reads it from there.
	 */
	private File PATH;
	private ImageView profileImg;
	private TextView profileName;
	private TextView profileScore;
	private LinearLayout profileBar;
	private Button start_game_btn;
	private ListView listview;
	protected MyApplication app;
	private final String[] bot_usernames = { "rallybot01", "rallybot02", "rallybot03",
			"rallybot04", "rallybot05", "rallybot06", "rallybot07",
			"rallybot08", "rallybot09", "rallybot10" };
	/**
	 * Obtained once in onStart and reused on later starts; getGameListTask writes the parsed game
	 * list into it.
	 */
	private PersistentStore db;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_main, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, after onCreateView has inflated the layout, so getView()
		// returns it; onStart, the adapter and the task all use these fields.
		this.title_lbl = (TextView) getView().findViewById(R.id.title);
		this.profileBar = (LinearLayout) getView().findViewById(R.id.profileBar);
		this.start_game_btn = (Button) getView().findViewById(R.id.start_btn);
		this.profileImg = (ImageView) getView().findViewById(R.id.profileImg);
		this.profileName = (TextView) getView().findViewById(R.id.profileNamelbl);
		this.profileScore = (TextView) getView().findViewById(R.id.profileScorelbl);
		this.listview = (ListView) getView().findViewById(R.id.listview);  
	}
	@Override
	public void onStart(){
		super.onStart();
		// Session values are read again on every start, so a change in MyApplication shows up the
		// next time the fragment becomes visible.
		context = getActivity().getApplicationContext();
		app = ((MyApplication) getActivity().getApplication());
		username = app.getUsername();
		regId = app.getRegId();
		PATH = app.getPATH();
		// The store is fetched only when db is still null, so later starts keep the same instance.
		if(db == null){
            db = PersistentStore.getInstance(context);
		}
		profileName.setText(username);
		title_lbl.setText("Your Games");
		start_game_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//check to see if this user has seen the tutorial, if false, show the tutorial
				if(!app.isTutorialShown()){
					//show the tutorial dialog
					MainMenuFragmentActivity mainMenuFragmentActivity = (MainMenuFragmentActivity) getActivity();
					// The cast requires the host activity to be MainMenuFragmentActivity; until
					// the tutorial has been shown, the button opens this dialog instead of mode
					// selection.
					mainMenuFragmentActivity.showTutorialDialog();
				}else{
					//go to mode Activity
					Intent intent = new Intent(context,SelectGameModeActivity.class);
					startActivity(intent);
				}
			}
		});
		
		profileBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// go to profile activity
				Intent intent = new Intent(context, UserProfileActivity.class);
				startActivity(intent);
                // Track clicked button
                LaserAnalytics.getInstance().track("click","profile bar btn");
			}
		});
		// Placeholder single row with turn "0": the adapter hides its play button and icon and
		// uses black text. It stays until onResume or the task replaces the adapter.
		String[] opponent_array = {"Please Wait"};
		String[] opponent_game_id_array = {"0"};
		String[] opponent_game_turn_array = {"0"};
		Integer[] opponent_id_array = {0};
		Integer[] opponent_profile_image_id_array = {0};
		String[] opponent_game_days_array = {"Loading Games"};
		MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, opponent_array,opponent_game_id_array,opponent_game_turn_array,opponent_id_array,opponent_game_days_array,opponent_profile_image_id_array); 
		// The placeholder is shown first. Then updateUserTask refreshes the user's data in the
		// background with username and regId, while refreshProfileImg at once shows whatever image
		// is already known.
		listview.setAdapter(adapter);
		// update this user's info and profile image
		new updateUserTask(context,app,profileImg).execute(new String[] {username, regId });
		//ensure profileImg
		refreshProfileImg();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//this function will get triggered after every onStart
		// to refresh hit getGameList on resume
		username = app.getUsername();
		// With a connection, the game list is fetched for the username just re-read from app.
		// Without one, a one-row notice with turn "0" is shown, so it has no play button or icon.
		if (Util.checkConnection(context)) {
			new getGameListTask(context, PATH).execute(new String[] { username });
		} else {
			String[] opponent_array = {"No internet connection available"};
			String[] opponent_game_id_array = {"0"};
			String[] opponent_game_turn_array = {"0"};
			Integer[] opponent_id_array = {0};
			Integer[] opponent_profile_image_id_array = {0};
			String[] opponent_game_days_array = {"Connect the internet and try again"};
			MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, opponent_array,opponent_game_id_array,opponent_game_turn_array,opponent_id_array,opponent_game_days_array,opponent_profile_image_id_array); 
			listview.setAdapter(adapter);
		}
	}
	
	/**
	 * Picks the profile picture from app.getProfileImg(). Any value other than "default" means the
	 * decoded file PATH/username.jpg, applied only if that file exists. "default" means a bundled
	 * avatar chosen by index. Any exception, such as a null profile image value or an avatar index
	 * outside Constants.avatars, is printed and leaves the current image unchanged.
	 */
	private void refreshProfileImg(){
		try {
			if(!app.getProfileImg().equals("default")){
				//if not default look in the memory
				File outputFile = new File(PATH,username + ".jpg");
				if(outputFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
					profileImg.setImageBitmap(myBitmap);
				}
			}else{
				// The avatar index is used directly into Constants.avatars; for example, 0 selects
				// the first entry.
				int position = app.getProfileAvatar();
				Log.e(TAG, "Pos: " + position);
				profileImg.setImageResource(Constants.avatars[position]);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adapter with one row per entry of opponent_list. The other arrays are parallel: getView
	 * reads each of them at the same position, so they must be at least as long as opponent_list.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] opponent_list;
		  private final Integer[] opponent_id_list;
		  private final String[] opponent_game_id_list;
		  private final String[] opponent_game_turn_list;
		  private final String[] opponent_game_days_list;
		  private final Integer[] opponent_profile_image_id_list;
		  
		  
		  public MySimpleArrayAdapter(Context context, String[] opponent_list,String[] opponent_game_id_list,String[] opponent_game_turn_list,Integer[] opponent_id_list,String[] opponent_game_days_list,Integer[] opponent_profile_image_id_list) {
		    super(context, R.layout.list_item_game, opponent_list);
		    this.context = context;
		    this.opponent_list = opponent_list;
		    this.opponent_id_list = opponent_id_list;
		    this.opponent_game_id_list = opponent_game_id_list;
		    this.opponent_game_turn_list = opponent_game_turn_list;
		    this.opponent_game_days_list = opponent_game_days_list;
		    this.opponent_profile_image_id_list = opponent_profile_image_id_list;
		  }

		  @Override
		  public View getView(final int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Each call inflates a fresh row, so listeners and styling set below never carry over
		    // from another position.
		    View rowView = inflater.inflate(R.layout.list_item_game, parent, false);
		    TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
		    TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    // populate all 
		    secondLineTextView.setText(opponent_game_days_list[position].toString());
		    firstLineTextView.setText(opponent_list[position].toString());
		    // play button on click action and display
		    Button play_btn = (Button) rowView.findViewById(R.id.play_btn);
		    RelativeLayout clickarea = (RelativeLayout) rowView.findViewById(R.id.clickarea);
		    // Tapping anywhere in the row opens ShowGameResults for this position's game id, for
		    // every turn value, placeholder rows included (they carry id "0").
		    clickarea.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View v) {
					   //go to game review Activity
					   
					   Intent intent = new Intent(context,ShowGameResults.class);
					   //pass on game id
					   intent.putExtra("game_id", opponent_game_id_list[position].toString());
					   startActivity(intent);
				   }
		    });
		    
			// The turn string sets the play button. "1" makes it open ShowGameOpponent with the
			// game id and opponent image id. "2" shows a grey "Waiting" button and replaces the
			// name. "3", "4" and "5" show "You Won", "You lose" and "Draw" as coloured text
			// without a background. "0" hides the button and icon. Any other value keeps the
			// layout's button with no listener.
			if(opponent_game_turn_list[position].equals("1")){
				play_btn.setOnClickListener(new View.OnClickListener() {
					   public void onClick(View v) {
						   //go to game Activity
						   Intent intent = new Intent(context,ShowGameOpponent.class);
						   //pass on game id
						   intent.putExtra("game_id", opponent_game_id_list[position].toString());
						   //passon opponent_profile_image_id
						   intent.putExtra("opponent_profile_image_id", opponent_profile_image_id_list[position].toString());
                           // Track clicked button
                           LaserAnalytics.getInstance().track("click","start game with opponent btn");

						   startActivity(intent);
					   }
				});
			}else if(opponent_game_turn_list[position].equals("2")){
				// For turn "2", the opponent's name is replaced by the fixed text "Your Opponent".
				firstLineTextView.setText("Your Opponent");
				play_btn.setText("Waiting");
				play_btn.setBackgroundResource(R.drawable.grey_button);      
			}else if(opponent_game_turn_list[position].equals("4")){
				play_btn.setText("You lose");
				play_btn.setBackgroundResource(R.drawable.nobg_button); 
				play_btn.setTextAppearance(context, R.style.ProfileText);
				play_btn.setTextColor(Color.parseColor("#ef4444"));
			}else if(opponent_game_turn_list[position].equals("3")){
				play_btn.setText("You Won");
				play_btn.setBackgroundResource(R.drawable.nobg_button); 
				play_btn.setTextAppearance(context, R.style.ProfileText);
				play_btn.setTextColor(Color.parseColor("#70c656"));
			}else if(opponent_game_turn_list[position].equals("5")){
				play_btn.setText("Draw");
				play_btn.setBackgroundResource(R.drawable.nobg_button);
				play_btn.setTextAppearance(context, R.style.ProfileText);
				play_btn.setTextColor(Color.parseColor("#000000"));
			}else if(opponent_game_turn_list[position].equals("0")){
				// Every placeholder row built in this file uses turn "0", so its text is black and
				// it has no button or icon.
				play_btn.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				firstLineTextView.setTextColor(Color.BLACK);
				secondLineTextView.setTextColor(Color.BLACK);
			}
			// The profile image id is used directly as an index into Constants.avatars;
			// placeholder rows pass 0, and an id outside the array makes getView throw.
			imageView.setImageResource(Constants.avatars[opponent_profile_image_id_list[position]]);
			
		    return rowView;
		  }
	}
	
	/**
	 * Async task to fetch the game list of a user
	 * */
	private class getGameListTask extends AsyncTask<String, String, String> {
		private Context context;
		private File PATH;

		/**
		 * Keeps its own context and PATH, copied from the fragment when onResume creates the task.
		 */
		public getGameListTask(Context context, File PATH) {
			this.context = context;
			this.PATH = PATH;
		}

		/**
		 * Fetch game list information for this user
		 * */
		protected String doInBackground(String... args) {
			// Runs off the UI thread; only args[0], the username, is used.
			String username = args[0].toString();
			InputStream is = null;
			String result = "";
			HttpClient httpclient = new DefaultHttpClient();
			// Sends the username as a single form-encoded field in a POST body.
			HttpPost httppost = new HttpPost("http://api.example/app/games");

			// Any failure leaves result as the empty string. onPostExecute cannot read that as a
			// JSON object, so it ends in its catch block and shows the no-connection row.
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", username));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				if (response != null) {
					try {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}
				}
				// convert response to string
				try {
					// If reading the entity failed above, is is still null, so constructing the
					// reader throws; the catch below logs it and result stays "".
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Every line, the last one included, gets a trailing newline; JSON parsing
						// ignores this whitespace.
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(String result) {
			// parse json data and store into ArrayList variables
			List<Game> game_list = new ArrayList<Game>();
			
			List<String> opponent_list = new ArrayList<String>();
			List<Integer> opponent_id_list = new ArrayList<Integer>();
			List<Integer> opponent_profile_image_id_list = new ArrayList<Integer>();
			List<String> opponent_game_id_list = new ArrayList<String>();
			List<String> opponent_game_turn_list = new ArrayList<String>();
			List<String> opponent_game_days_list = new ArrayList<String>();
			
			List<String> player_list = new ArrayList<String>();
			List<String> player_game_id_list = new ArrayList<String>();
			List<String> player_game_turn_list = new ArrayList<String>();
			List<String> player_game_days_list = new ArrayList<String>();
			try {
				// Parse Json
				Object parsed = JSONValue.parse(result);
				JSONObject resultObj = (JSONObject) parsed;
				String code = resultObj.get("code").toString();
				// Code 400 logs the user out through the host activity, and no list, score or
				// store update happens.
				if (Integer.parseInt(code) == 400) {
					//code 400: log the user out
					MainMenuFragmentActivity mainMenuFragmentActivity = (MainMenuFragmentActivity) getActivity();
					mainMenuFragmentActivity.userLogout();
				} else {
					String score = resultObj.get("score").toString();
					String profile_img = resultObj.get("profile_img").toString();
					int user_id = Integer.parseInt(resultObj.get("user_id").toString());
					app.setUser_id(user_id);
					String response = resultObj.get("response").toString();
					// The score is shown with the default locale's grouping; for example, 12345
					// becomes "12,345" in an English locale.
					profileScore.setText(NumberFormat.getIntegerInstance().format(Integer.parseInt(score)));
					app.setScore(Integer.parseInt(score));
					//parse the response inner part and process it
					Object parsedList = JSONValue.parse(response);
					JSONArray resultParsed = (JSONArray) parsedList;
					//empty return, do something else
					if (resultParsed.size() == 0) {
						String[] opponent_array = {"You have no games yet."};
						String[] opponent_game_id_array = {"0"};
						String[] opponent_game_turn_array = {"0"};
						Integer[] opponent_id_array = {0};
						Integer[] opponent_profile_image_id_array = {0};
						String[] opponent_game_days_array = {"Click on the Start New Game Button!"};
						MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, opponent_array,opponent_game_id_array,opponent_game_turn_array,opponent_id_array,opponent_game_days_array,opponent_profile_image_id_array); 
						listview.setAdapter(adapter);
					} else {
						// Every field of every item is parsed strictly. A missing key or a
						// non-numeric value throws, which drops the whole list into the catch
						// block, so neither a partial list nor a store update happens.
						for (int i = 0; i < resultParsed.size(); i++) {
							JSONObject resultItem = (JSONObject) resultParsed.get(i);
							int game_id = Integer.parseInt(resultItem.get("game_id").toString());
							int playlist_id = Integer.parseInt(resultItem.get("playlist_id").toString());
							int player_id = Integer.parseInt(resultItem.get("player_id").toString());
							int player_profile_image_id = Integer.parseInt(resultItem.get("player_profile_image_id").toString());
							String player_name = resultItem.get("player_name").toString();
							int player_score = Integer.parseInt(resultItem.get("player_score").toString());
							int opponent_id = Integer.parseInt(resultItem.get("opponent_id").toString());
							String opponent_name = resultItem.get("opponent_name").toString();
							int opponent_profile_image_id = Integer.parseInt(resultItem.get("opponent_profile_image_id").toString());
							int opponent_score = Integer.parseInt(resultItem.get("opponent_score").toString());
							int playlist_type = Integer.parseInt(resultItem.get("playlist_type").toString());
							String playlist_item_list = resultItem.get("playlist_item_list").toString();
							int turn = Integer.parseInt(resultItem.get("turn").toString());
							String date_created = resultItem.get("date_created").toString();
							//get days passed
							String days = "";
							try {
								// The pattern's single H, m and s accept both "9:5:3" and
								// "09:05:03". A parse failure is printed and leaves days as "",
								// and the game is still added.
								DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
								Date d1 = formatter.parse(date_created);
								days = computeDaysBetweenDates(d1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//build game object here for storage
							Game game = new Game(game_id,playlist_id,player_id,player_profile_image_id,player_name,player_score,opponent_id, opponent_profile_image_id, opponent_name, opponent_score, playlist_type, turn, playlist_item_list);
							// if outgoing message (need a response)
							if (!opponent_name.equals(username)) {
								// Games whose opponent is not the current user become visible
								// rows. All six opponent lists get one entry here, so their
								// indexes stay aligned for the adapter.
								opponent_list.add(opponent_name);
								//everything also that is needed
								opponent_id_list.add(opponent_id);
                                opponent_profile_image_id_list.add(opponent_profile_image_id);
                                opponent_game_id_list.add(String.valueOf(game_id));
                                opponent_game_turn_list.add(String.valueOf(turn));
                                opponent_game_days_list.add(days);
							} else {
								// if incomming message
								//store the game list
								player_list.add(player_name);
								//everything else also
								player_game_id_list.add(String.valueOf(game_id));
								player_game_turn_list.add(String.valueOf(turn));
								player_game_days_list.add(days);
							}
							
							//add game to the array obj
							game_list.add(game);
						}
						//add the whole to storage
						db.setGameList(game_list);
						// By this point every parsed game, from both branches, has gone to
						// db.setGameList. The lists are now turned into the arrays the adapter
						// takes, in the same order.
						String[] opponent_array = new String[opponent_list.size()];
						opponent_array = opponent_list.toArray(opponent_array);
						
						Integer[] opponent_id_array = new Integer[opponent_id_list.size()];
						opponent_id_array = opponent_id_list.toArray(opponent_id_array);
						
						Integer[] opponent_profile_image_id_array = new Integer[opponent_profile_image_id_list.size()];
						opponent_profile_image_id_array = opponent_profile_image_id_list.toArray(opponent_profile_image_id_array);
						
						String[] opponent_game_id_array = new String[opponent_game_id_list.size()];
						opponent_game_id_array = opponent_game_id_list.toArray(opponent_game_id_array);
						
						String[] opponent_game_turn_array = new String[opponent_game_turn_list.size()];
						opponent_game_turn_array = opponent_game_turn_list.toArray(opponent_game_turn_array);
						
						String[] opponent_game_days_array = new String[opponent_game_days_list.size()];
						opponent_game_days_array = opponent_game_days_list.toArray(opponent_game_days_array);
						
						//set the listview here 
						MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, opponent_array,opponent_game_id_array,opponent_game_turn_array,opponent_id_array,opponent_game_days_array,opponent_profile_image_id_array); 
						// If the user was the opponent in every game, these arrays are empty and
						// the list shows no rows.
						listview.setAdapter(adapter);
					}
				}
			} catch (Exception e) {
				// Any exception during parsing, store writing or the logout cast ends here and
				// shows the no-connection row.
				e.printStackTrace();
				// no game list came back: show the no connection rows
				listview.setAdapter(new MySimpleArrayAdapter(context, new String[] {"No internet connection available"}, new String[] {"0"}, new String[] {"0"}, new Integer[] {0}, new String[] {"Connect the internet and try again"}, new Integer[] {0}));
			}
		}
	}
	
	// compute days between dates
	public String computeDaysBetweenDates(Date d1) {
		// Turns the time from d1 until now into a relative label. Whole minutes, hours and days
		// are found by truncating integer division, then the smallest unit under its limit is
		// used. Examples: 90 minutes gives diffhours 1, so "an hour ago"; 47 hours gives diffdays
		// 1, so "a day ago"; a d1 in the future gives a negative diff, so "less than a minute
		// ago".
		Long diffdays = 0L;
		Long diffhours = 0L;
		Long diffminutes = 0L;
		String diffString = "";
		Date d2 = new Date();
		// The difference is in milliseconds, hence the divisors 60*1000, 60*60*1000 and
		// 24*60*60*1000 below.
		long diff = d2.getTime() - d1.getTime();
		//obtain diff in minutes, hours and days
		diffminutes = diff / (60 * 1000);
		diffhours = diff / (60 * 60 * 1000);
		diffdays = diff / (24 * 60 * 60 * 1000);
        if (diffminutes < 60) {
            if (diffminutes < 1) {
                diffString = "less than a minute ago";
            } else if (diffminutes == 1) {
                diffString = "a minute ago";
            } else {
                diffString = diffminutes + " minutes ago";
            }
        } else if (diffhours < 24) {
            if (diffhours == 1) {
                diffString = "an hour ago";
            } else {
                diffString = diffhours + " hours ago";
            }
        } else {
            if (diffdays == 1) {
                diffString = "a day ago";
            } else {
                diffString = diffdays + " days ago";
            }
        }
		return diffString;
	}
	

}
