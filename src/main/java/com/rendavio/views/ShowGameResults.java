/*
 * Shows the result screen for one game. onCreate reads the game id from the launching Intent,
 * fills in the player's name and avatar, and starts GetGameResponsesTask. That task posts the
 * username and game id to the server and hands the raw response body to onPostExecute.
 * onPostExecute parses the body as a JSON array, sets the score labels and opponent avatar
 * according to the turn value, and builds parallel arrays of answers, correctness flags and
 * response-time labels for each side. MySimpleArrayAdapter draws one row per player answer, with
 * the opponent's answer beside it when one exists at the same position.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Game;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class ShowGameResults extends Activity{
	protected MyApplication app;
	private PersistentStore db;
	Context context;
	private File PATH;
	
	private String TAG = "ShowGameResults";
	private String username;	
	/**
	 * Parsed from the Intent in onCreate, then sent to the server and forwarded to
	 * ShowGameOpponent when the player starts their turn.
	 */
	private int game_id = 0;
	private int playlist_id = 0;
	Game game = null;
	private String playlist_type;
	
	private TextView playerName;
	private TextView opponentName;
	private TextView playerScoreLbl;
	private TextView playerScoreLbl2;
	private TextView opponentScoreLbl;
	private TextView opponentScoreLbl2;
	private TextView listHeaderLeft;
	private TextView listHeaderRight;
	private ListView listview;
	private ImageView playerProfileImg;
	private ImageView opponentProfileImg;
	private TextView message;
	private Button play_btn;
	private Button main_menu_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the opening animation pair; onPause applies the matching pair for leaving the
		// screen.
		this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		this.setContentView(R.layout.activity_show_game_results);
		
		getActionBar().hide();
		context = getApplicationContext();
		// Fetches the shared store only while the field is still unset.
		if(db == null){ db = PersistentStore.getInstance(context);}
		
		// The extra arrives as a String; if it is missing or not numeric, parseInt throws and
		// onCreate fails here.
		game_id = Integer.parseInt(getIntent().getStringExtra("game_id"));
		
		app = (MyApplication) this.getApplication();
		username = app.getUsername();
		int player_image_id = app.getProfileAvatar(); 
		PATH = app.getPATH();
		
		// track page
		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASERANALYTICS_KEY");
    	LaserAnalytics.getInstance().track("activity", TAG);
    	
		// UI
		playerProfileImg = (ImageView) findViewById(R.id.playerProfile);
		opponentProfileImg = (ImageView) findViewById(R.id.opponentProfile);
		
		// With isUser true the id argument is not read, because setUserProfileImg takes the avatar
		// index from app itself.
		setUserProfileImg(playerProfileImg, player_image_id, true);
		

		playerName = (TextView) findViewById(R.id.playerName);
		opponentName = (TextView) findViewById(R.id.opponentName);
		message = (TextView) findViewById(R.id.message);
		playerName.setText(username);
		
		playerScoreLbl = (TextView) findViewById(R.id.userPointsLbl);
		playerScoreLbl2 = (TextView) findViewById(R.id.userPointsLbl2);
		opponentScoreLbl = (TextView) findViewById(R.id.oppPointsLbl);
		opponentScoreLbl2 = (TextView) findViewById(R.id.oppPointsLbl2);
		listHeaderLeft = (TextView) findViewById(R.id.listHeaderLeft);
		listHeaderRight = (TextView) findViewById(R.id.listHeaderRight);
		play_btn = (Button) findViewById(R.id.play_btn);
		main_menu_btn = (Button) findViewById(R.id.main_menu_btn);
		// Finishing returns to whichever activity launched this screen.
		main_menu_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listview = (ListView) findViewById(R.id.listview);

		// Get game result info
		new GetGameResponsesTask().execute();
		

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	/**
	 * Neither the String parameters nor the Integer progress type are used; the result is the
	 * response body, or an empty string on failure.
	 */
	private class GetGameResponsesTask extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute(){}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			 HttpPost httppost = new HttpPost("http://game-server.example/rendavio/games/getGameResponses");
			 // Starts empty, so a request that fails before any line is read returns "" to
			 // onPostExecute.
			 String responseStr = "";
			 
			 try {
			        // Add your data
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("username", username));
			        nameValuePairs.add(new BasicNameValuePair("game_id", String.valueOf(game_id)));

			        // Sends username and game_id as a form-encoded body.
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
			        InputStream content = response.getEntity().getContent();
			        
			        BufferedReader buffer = new BufferedReader(
			                new InputStreamReader(content)
			            );
			            // readLine drops line breaks, so the lines are joined with nothing between
			            // them; this still parses as JSON.
			            String s = "";
			            while ((s = buffer.readLine()) != null)
			            	responseStr += s;
			        
			    } catch (Exception e) {
			    	// A failed request is only logged; whatever text was read up to that point is
			    	// still returned.
			    	e.printStackTrace();
			    }
			 
			 
			 return responseStr;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){}
		
		@Override
		protected void onPostExecute(String result){
			// Entry i of the three user lists describes the same question, and likewise for the
			// three opponent lists; the adapter depends on this alignment.
			List<String> user_answer_list = new ArrayList<String>();
			List<Integer> user_correct_list = new ArrayList<Integer>();
			List<String> user_response_time_list = new ArrayList<String>();
			List<String> opp_answer_list = new ArrayList<String>();
			List<Integer> opp_correct_list = new ArrayList<Integer>();
			List<String> opp_response_time_list = new ArrayList<String>();
			
			try {
				// Anything other than a JSON array makes the cast or the size call throw, and the
				// catch at the end leaves the screen as onCreate set it.
				Object obj=JSONValue.parse(result);
				JSONArray resultParsed = (JSONArray) obj;
				
				for(int i = 0; i<resultParsed.size(); i++){		
					JSONObject resultItem = (JSONObject) resultParsed.get(i);
					
					String player_score = resultItem.get("player_score").toString();					
					String opponent_username = resultItem.get("opponent_username").toString();
					String opponent_score = resultItem.get("opponent_score").toString();
					// Turn 3 shows both scores, turn 1 means the player must play, and any other
					// value is treated as the opponent's turn.
					int turn = Integer.parseInt(resultItem.get("turn").toString());
					int opponent_profile_image_id = Integer.parseInt(resultItem.get("opponent_profile_image_id").toString());
					// A bot_played value of 1 reveals the message view; any other value leaves it
					// as the layout sets it.
					if(Integer.parseInt(resultItem.get("bot_played").toString()) == 1)
						message.setVisibility(View.VISIBLE);
					
	
					setUserProfileImg(opponentProfileImg, opponent_profile_image_id, false);
					
					playerScoreLbl.setText(player_score);
					playerScoreLbl2.setText("Points");
					opponentName.setText(opponent_username);
					
					// Both players have finished, so the real opponent score replaces the layout's
					// default text.
					if(turn==3){
						opponentScoreLbl.setText(opponent_score);
						opponentScoreLbl2.setText("Points");
					}
					else{
						// While it is the player's turn, the opponent's score and the answer list
						// are hidden and the play button is shown.
						if(turn==1){ // It's your turn
							playerScoreLbl.setText("Waiting");
							playerScoreLbl2.setText("It's your turn!");
							opponentScoreLbl.setText("Hidden");
							opponentScoreLbl2.setText("");
							listview.setVisibility(View.GONE);
							listHeaderLeft.setText("");
							listHeaderRight.setText("");
							play_btn.setVisibility(View.VISIBLE);
							
							// Final String copies let the anonymous listener capture these values
							// and pass them as String extras, the same form this screen reads
							// game_id in.
							final String game_id2 = String.valueOf(game_id);
							final String opponent_profile_image_id2 = String.valueOf(opponent_profile_image_id);
							play_btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, ShowGameOpponent.class);
									intent.putExtra("game_id", game_id2);
									intent.putExtra("opponent_profile_image_id", opponent_profile_image_id2);
									LaserAnalytics.getInstance().track("click", "start game with opponent btn");
									
					                startActivity(intent);
								}
							});
						}
						else{ // It's your opponent's turn
							// Clears the name so only the waiting status is shown on the
							// opponent's side.
							opponentName.setText("");
							opponentScoreLbl.setText("Waiting");
							opponentScoreLbl2.setText("It's oppponent's turn!");
						}
					}
					
					// Each response field holds a JSON array encoded as a string inside the item,
					// so it is parsed a second time below.
					String player_response = resultItem.get("player_response").toString();
					String opponent_response = resultItem.get("opponent_response").toString();
					
					int response_time = 0;
					int user_correct_flag = 0;
					int response = 0;
					
					// Player response parse
					Object obj2=JSONValue.parse(player_response);
					JSONArray resultParsed2 = (JSONArray) obj2;
					
					// An empty player array exits onPostExecute entirely: no adapter is set and no
					// later items are handled.
					if(resultParsed2.size() == 0) return;

					for(int j = 0; j<resultParsed2.size(); j++){		
						JSONObject resultItem2 = (JSONObject) resultParsed2.get(j);
						
						String user_answer = resultItem2.get("user_answer").toString();
						response_time = Integer.parseInt(resultItem2.get("response_time").toString());
						user_correct_flag = Integer.parseInt(resultItem2.get("user_correct_flag").toString());	

						
						user_answer_list.add(user_answer);
						user_correct_list.add(user_correct_flag);
						
						// Converts milliseconds to whole seconds, rounding half up. For example,
						// 2400 ms gives 2 and "2 seconds", 2500 ms gives 3, and 400 ms rounds to
						// 0, which the check below still labels "1 second".
						response = Math.round(response_time/1000f);
						if(response <= 1)
							user_response_time_list.add("1 second");
						else
							user_response_time_list.add(response + " seconds");
					}
					
					// Opponent response parse
					Object obj3=JSONValue.parse(opponent_response);
					JSONArray resultParsed3 = (JSONArray) obj3;
					
					// If the opponent has not answered, the opponent lists stay empty and every
					// row shows only the player's side.
					if(resultParsed3.size() > 0){
						response_time = 0;
						user_correct_flag = 0;
						response = 0;
						
						for(int k = 0; k<resultParsed3.size(); k++){		
							JSONObject resultItem3 = (JSONObject) resultParsed3.get(k);
							
							String user_answer = resultItem3.get("user_answer").toString();
							response_time = Integer.parseInt(resultItem3.get("response_time").toString());
							user_correct_flag = Integer.parseInt(resultItem3.get("user_correct_flag").toString());	
		
							opp_answer_list.add(user_answer);
							opp_correct_list.add(user_correct_flag);
							
							response = Math.round(response_time/1000f);
							if(response <= 1)
								opp_response_time_list.add("1 second");
							else
								opp_response_time_list.add(response + " seconds");
						}					
					}
					
					
					// The adapter takes plain arrays, so each list is copied out in the same
					// order.
					String[] user_answer_arr = user_answer_list.toArray(new String[user_answer_list.size()]);
					String[] user_response_time_arr = user_response_time_list.toArray(new String[user_response_time_list.size()]);
					Integer[] user_correct_arr = user_correct_list.toArray(new Integer[user_correct_list.size()]);
					
					String[] opp_answer_arr = opp_answer_list.toArray(new String[opp_answer_list.size()]);
					String[] opp_response_time_arr = opp_response_time_list.toArray(new String[opp_response_time_list.size()]);
					Integer[] opp_correct_arr = opp_correct_list.toArray(new Integer[opp_correct_list.size()]);
			

					MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, user_answer_arr, user_response_time_arr, user_correct_arr, 
																opp_answer_arr, opp_response_time_arr, opp_correct_arr);
				
				
					listview.setAdapter(adapter);

				}
			
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] user_answer_arr;
		  private final Integer[] user_correct_arr;
		  private final String[] user_response_time_arr;
		  private final String[] opp_answer_arr;
		  private final Integer[] opp_correct_arr;
		  private final String[] opp_response_time_arr;

		  public MySimpleArrayAdapter(Context context, String[] user_answer_arr, 
				                                       String[] user_response_time_arr, 
				                                       Integer[] user_correct_arr, 
				                                       String[] opp_answer_arr, 
		                                               String[] opp_response_time_arr, 
				                                       Integer[] opp_correct_arr) {
		    // user_answer_arr is the backing list, so the row count equals the number of player
		    // answers; the opponent arrays are read at the same positions.
		    super(context, R.layout.list_item_show_game_end, user_answer_arr);
		    this.context = context;
		    this.user_answer_arr = user_answer_arr;
		    this.user_correct_arr = user_correct_arr;
		    this.user_response_time_arr = user_response_time_arr;
		    this.opp_answer_arr = opp_answer_arr;
		    this.opp_correct_arr = opp_correct_arr;
		    this.opp_response_time_arr = opp_response_time_arr;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on every call; convertView is not reused.
		    View rowView = inflater.inflate(R.layout.list_item_show_game_end, parent, false);
		    
		    TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
		    TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    ImageView imageView2;
		    TextView firstLineTextView2;
		    TextView secondLineTextView2;
		    
		    firstLineTextView.setText(user_answer_arr[position]);			   
		    // A correct answer shows a check and its time; a wrong one shows a cross and leaves
		    // the second line as the layout sets it.
		    if(user_correct_arr[position] == 1){
		    	imageView.setImageResource(R.drawable.check);
		    	secondLineTextView.setText(user_response_time_arr[position]);
		    }
		    else
		    	imageView.setImageResource(R.drawable.cross);
		    	
		    // Guards against the opponent having fewer answers than the player; those rows leave
		    // the opponent half as inflated.
		    if(opp_answer_arr.length > position){
			    imageView2 = (ImageView) rowView.findViewById(R.id.icon2);
			    firstLineTextView2 = (TextView) rowView.findViewById(R.id.firstLine2);
			    secondLineTextView2 = (TextView) rowView.findViewById(R.id.secondLine2);
			    firstLineTextView2.setText(opp_answer_arr[position]);
			    if(opp_correct_arr[position] == 1){
			    	imageView2.setImageResource(R.drawable.check);   
			    	secondLineTextView2.setText(opp_response_time_arr[position]);
			    }
			    else
			    	imageView2.setImageResource(R.drawable.cross);
		    }

		    return rowView;
		  }
	}
	
	/**
	 * Sets profileImg either from the user's saved photo or from an avatar resource index; any
	 * exception is logged and the image is left unchanged.
	 */
	private void setUserProfileImg(ImageView profileImg, int opponent_profile_image_id, boolean isUser){
		try{
			if(isUser){
				// Any profile image value other than "default" means a custom photo saved as
				// username.jpg under PATH; if that file is absent, nothing is set.
				if(!app.getProfileImg().equals("default")){
					File outputFile = new File(PATH, username + ".jpg");
		            if(outputFile.exists()){
		            	Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
		            	
		            	profileImg.setImageBitmap(myBitmap);
		            }
				}else{
					int position = app.getProfileAvatar();
					profileImg.setImageResource(Constants.avatars[position]);
				}
			}else{
				// The opponent id indexes Constants.avatars directly; an out-of-range id throws
				// and is caught below.
				profileImg.setImageResource(Constants.avatars[opponent_profile_image_id]);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
