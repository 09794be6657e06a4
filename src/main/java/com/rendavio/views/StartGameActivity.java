/*
 * Runs one solo quiz round in which each question plays a YouTube clip and offers five answer
 * buttons. On create it clears stored responses and fetches the question list in the background.
 * Parsing that list starts player setup, and the player's init callback shows the first question.
 * Each button press records the response, colours the buttons and, three seconds later, shows the
 * next question. After the last question it opens the end screen with the score and the question
 * ids.
 */
package com.rendavio.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.YouTubeFailureRecoveryActivity;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StartGameActivity extends YouTubeFailureRecoveryActivity
implements View.OnClickListener,
TextView.OnEditorActionListener,
CompoundButton.OnCheckedChangeListener,
AdapterView.OnItemSelectedListener{
	private YouTubePlayerView youTubePlayerView;
	private YouTubePlayer player;
	private MyPlayerStateChangeListener playerStateChangeListener;
	private MyPlaybackEventListener playbackEventListener;
	/**
	 * Set once loadYoutube has started player setup, so later calls do nothing.
	 */
	private boolean loadedYoutube = false;
	private Button answer_btn_1,answer_btn_2,answer_btn_3,answer_btn_4,answer_btn_5;
	
	private String TAG = "getQuestionsRequest";
	/**
	 * Starts at -1 because loadQuestion increments before reading, so its first call shows index
	 * 0.
	 */
	private int question_counter = -1;
	/**
	 * Counts correct presses in setAnswer and is sent to the end screen as both the points and the
	 * correct count.
	 */
	private int correct_count = 0;
	// true until a question is shown, and again once it has been answered
	private boolean answered = true;
	private PersistentStore db;
	/**
	 * Time the current question was shown, set in loadQuestion; setAnswer subtracts it from the
	 * press time, e.g. shown at 1000 and pressed at 4500 stores 3500 ms.
	 */
	private long now;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate,   R.anim.activity_close_scale);
		setContentView(R.layout.activity_start_game_youtube);
		getActionBar().hide();
		
		LaserAnalytics.getInstance().activityStart(this, "ir6w9m4du5");
		LaserAnalytics.getInstance().track("activity", "StartGameActivity");
		
		db = PersistentStore.getInstance(getApplicationContext());
		// Runs before any question can load, so every setGameResponse call of this round comes
		// after the clear.
		db.clearGameResponse();
		
		HashMap<String, String> data = new HashMap<String, String>();
        // The request runs off the UI thread; its onPostExecute starts the chain that ends in the
        // first loadQuestion.
        new getQuestions(data).execute("http://game-server.example/rendavio/games/getQuestions");
        
        
        
        // Each of the five buttons passes its own number, 1 to 5, to setAnswer, which maps it to
        // answer_set_list index number - 1.
        answer_btn_1 = (Button) findViewById(R.id.answer_btn_1);
        answer_btn_1.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		setAnswer(1);
			}            	
        });
        
        answer_btn_2 = (Button) findViewById(R.id.answer_btn_2);
        answer_btn_2.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		setAnswer(2);
			}            	
        });
        
        answer_btn_3 = (Button) findViewById(R.id.answer_btn_3);
        answer_btn_3.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		setAnswer(3);
			}            	
        });
        
        answer_btn_4 = (Button) findViewById(R.id.answer_btn_4);
        answer_btn_4.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		setAnswer(4);
			}            	
        });
        
        answer_btn_5 = (Button) findViewById(R.id.answer_btn_5);
        answer_btn_5.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		setAnswer(5);
			}            	
        });
    }
	
	
	/**
	 * Back never leaves directly: the dialog's Yes opens the main menu and finishes this screen,
	 * and No, having no listener, only closes the dialog.
	 */
	public void onBackPressed(){
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            
	        	public void onClick(DialogInterface dialog, int which) {
	        		Intent intent = new Intent(getApplicationContext(), MainMenuFragmentActivity.class);
					StartGameActivity.this.startActivity(intent);
					StartGameActivity.this.finish();
	            } 
	        });
	        alertDialog.setNegativeButton("No", null);
	        alertDialog.setMessage("Are you sure you want to end this game?");
	        alertDialog.setTitle("End Game?");
	        alertDialog.show();  
	}
	
	/**
	 * Returns true without inflating anything, so the menu stays empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onClick(View view) {
	}

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		return false;
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
	}

	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
	}

	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Questions are shown only from here on, because loadQuestion needs the player; parsing has
	 * already filled question_list before initialization was requested.
	 */
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		this.player = player;
		
		player.setPlayerStateChangeListener(playerStateChangeListener);
	    player.setPlaybackEventListener(playbackEventListener);

		// The chromeless style shows no playback controls, so the clip plays without user seeking.
		player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		loadQuestion();
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		// Holds the view found in loadYoutube; it stays null until the questions have been parsed.
		return youTubePlayerView;
	}

	/**
	 * Formats a duration given to a string.
	 */
	private String formatTime(int millis) {
		// Integer division truncates, e.g. 3,725,000 ms gives 3725 s, 62 min and 1 h, which
		// formats as "1:02:05"; 65,000 ms has no hours and gives "01:05".
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;

		return (hours == 0 ? "" : hours + ":") + String.format("%02d:%02d", minutes % 60, seconds % 60);
	}

	/**
	 * Gets text that displays information about video time.
	 * Includes:
	 * - Current second
	 * - Total length in seconds
	 */
	private String getTimesText() {
		// Reads from player, so it is only called from player callbacks.
		int currentTimeMillis = player.getCurrentTimeMillis();
		int durationMillis = player.getDurationMillis();
		return String.format("(%s/%s)", formatTime(currentTimeMillis), formatTime(durationMillis));
	}

	/**
	 * Keeps a text form of the player state; onLoaded and onAdStarted call play, so each clip
	 * passed to loadVideo starts playing without a tap.
	 */
	private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
		String playerState = "UNINITIALIZED";

		public void onLoading() {
			playerState = "LOADING";
			updateText();
			log(playerState);
		}

		public void onLoaded(String videoId) {
			playerState = String.format("LOADED %s", videoId);
			updateText();
			log(playerState);
			player.play();
		}

		public void onAdStarted() {
			playerState = "AD_STARTED";
			updateText();
			log(playerState);
			player.play();
		}

		public void onVideoStarted() {
			playerState = "VIDEO_STARTED";
			updateText();
			log(playerState);
		}

		public void onVideoEnded() {
			playerState = "VIDEO_ENDED";
			updateText();
			log(playerState);
		}

		/**
		 * Only an unexpected service disconnection clears player; other errors keep it, and
		 * loadQuestion checks for null before loading a clip.
		 */
		public void onError(YouTubePlayer.ErrorReason reason) {
			playerState = "ERROR (" + reason + ")";
			if (reason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
				// When this error occurs the player is released and can no longer be used.
				player = null;
			}
			updateText();
			log(playerState);
		}
	}

	/**
	 * Records playing and buffering states as text and logs them with the current and total time
	 * from getTimesText.
	 */
	private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
		String playbackState = "NOT_PLAYING";
		String bufferingState = "";
		public void onPlaying() {
			playbackState = "PLAYING";
			updateText();
			log("\tPLAYING " + getTimesText());
		}

		public void onBuffering(boolean isBuffering) {
			bufferingState = isBuffering ? "(BUFFERING)" : "";
			updateText();
			log("\t\t" + (isBuffering ? "BUFFERING " : "NOT BUFFERING ") + getTimesText());
		}

		public void onStopped() {
			playbackState = "STOPPED";
			updateText();
			log("\tSTOPPED");
		}

		public void onPaused() {
			playbackState = "PAUSED";
			updateText();
			log("\tPAUSED " + getTimesText());
		}

		public void onSeekTo(int endPositionMillis) {
			log(String.format("\tSEEKTO: (%s/%s)", formatTime(endPositionMillis), formatTime(player.getDurationMillis())));
		}
	}

	private void updateText() {
	}

	private void log(String message) {
	}
	
	/**
	 * Called from onPostExecute after parsing; any exception during setup is printed and leaves
	 * loadedYoutube false.
	 */
	private void loadYoutube(){
		try{
			// Load youtube vids here
			if( !loadedYoutube){
				Log.e(TAG,"---- Loading Youtube ---- ");
				youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
			    // The activity is the initialization listener, so success arrives later in
			    // onInitializationSuccess.
			    youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
				playerStateChangeListener = new MyPlayerStateChangeListener();
			    playbackEventListener = new MyPlaybackEventListener();	

				loadedYoutube = true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Maps button number 1 to 5 onto answer_set_list index answer - 1, so only 1 to 5 are valid
	 * and the current question must hold at least that many answers. A result is judged by
	 * comparing the answer text with the stored answer, not by position. A question takes one
	 * answer, and none is taken before the first question is shown or after the last.
	 */
	private void setAnswer(int answer) {
		// Ignores presses while no question is open or during the three-second pause after an
		// answer.
		if (answered) return;
		answered = true;
		Question questionObj = question_list.get(question_counter);
		
		// Set the selected answer 
		String userAnswer = questionObj.answer_set_list.get(answer-1);
		String correctAnswer = questionObj.answer;
		// Stores the numeric question id, the correct and chosen texts, 1 or 0 for correctness,
		// the elapsed milliseconds and the answer set joined by commas, e.g. A,B,C,D,E.
		db.setGameResponse(Integer.parseInt(questionObj.question_id), correctAnswer, userAnswer, userAnswer.equals(correctAnswer) ? 1 : 0,
				(int)(System.currentTimeMillis() - now), TextUtils.join(",", questionObj.answer_set_list));
		if( !(userAnswer.equals(correctAnswer))){
			Log.e(TAG, "Wrong!");
			// All five buttons turn grey first, so only the correct one shows green and the chosen
			// one shows red.
			answer_btn_1.setBackgroundResource(R.drawable.grey_button);
			answer_btn_2.setBackgroundResource(R.drawable.grey_button);
			answer_btn_3.setBackgroundResource(R.drawable.grey_button);
			answer_btn_4.setBackgroundResource(R.drawable.grey_button);
			answer_btn_5.setBackgroundResource(R.drawable.grey_button);
						
			// Set correct answer background
			int correctAnsPos = 0;
			for (int i=0; i<questionObj.answer_set_list.size(); i++) {				
				if(  questionObj.answer_set_list.get(i).equals(correctAnswer))
					correctAnsPos = i+1;
			}
			switch ( correctAnsPos){
				case 1: answer_btn_1.setBackgroundResource(R.drawable.green_button);break;
				case 2: answer_btn_2.setBackgroundResource(R.drawable.green_button);break;
				case 3: answer_btn_3.setBackgroundResource(R.drawable.green_button);break;
				case 4: answer_btn_4.setBackgroundResource(R.drawable.green_button);break;
				case 5: answer_btn_5.setBackgroundResource(R.drawable.green_button);break;
			}
			
			// Set users answer background
			switch(answer){
				case 1: answer_btn_1.setBackgroundResource(R.drawable.red_button);break;
				case 2: answer_btn_2.setBackgroundResource(R.drawable.red_button);break;
				case 3: answer_btn_3.setBackgroundResource(R.drawable.red_button);break;
				case 4: answer_btn_4.setBackgroundResource(R.drawable.red_button);break;
				case 5: answer_btn_5.setBackgroundResource(R.drawable.red_button);break;
			}
			
		}else{
			Log.e(TAG, "Correct!");
			correct_count++;
			
			answer_btn_1.setBackgroundResource(R.drawable.grey_button);
			answer_btn_2.setBackgroundResource(R.drawable.grey_button);
			answer_btn_3.setBackgroundResource(R.drawable.grey_button);
			answer_btn_4.setBackgroundResource(R.drawable.grey_button);
			answer_btn_5.setBackgroundResource(R.drawable.grey_button);
		
			switch(answer){
				case 1: answer_btn_1.setBackgroundResource(R.drawable.green_button);break;
				case 2: answer_btn_2.setBackgroundResource(R.drawable.green_button);break;
				case 3: answer_btn_3.setBackgroundResource(R.drawable.green_button);break;
				case 4: answer_btn_4.setBackgroundResource(R.drawable.green_button);break;
				case 5: answer_btn_5.setBackgroundResource(R.drawable.green_button);break;
			}
		}
		
		// Wait then load the next question and reset buttons
		Handler handler = new Handler(); 
		// After three seconds the next question is shown; answered stays true until then, so
		// presses in the pause are ignored.
		handler.postDelayed(new Runnable() { 
		     public void run() { 	
				// Load next question
				loadQuestion();
		     } 
		}, 3000); 
	}
	
	/**
	 * Filled only by onPostExecute and read by position through question_counter.
	 */
	private List<Question> question_list = new ArrayList<Question>();
	/**
	 * Holds one parsed question; the outer class reads its fields directly.
	 */
	public class Question {
		
		private String yt_id, question, answer, video_id, question_id;
		private List<String> answer_set_list;
		
		public Question(String yt_id, String video_id, String question_id, String question, String answer, List<String> answer_set_list){
			this.yt_id = yt_id;
			this.question = question;
			this.answer = answer;
			this.video_id = video_id;
			this.question_id = question_id;
			this.answer_set_list = answer_set_list;
		}
	}
	
	/**
	 * Advances question_counter, then either shows that question or, once the list is used up,
	 * ends the round.
	 */
	private void loadQuestion(){
		Log.e(TAG,"---- Loading Video ---- ");
		question_counter++;	// Next question
		
		if(question_counter < question_list.size()){
			Question questionObj = question_list.get(question_counter);
			
				Log.e(TAG,"Youtube ID: " + questionObj.yt_id);
				Log.e(TAG,"Question: " + questionObj.question);
				Log.e(TAG,"Question: " + questionObj.answer_set_list.get(0));
					
				// onError sets the player to null after an unexpected service disconnection;
				// the question is then shown without its clip.
				if (player != null) player.loadVideo(questionObj.yt_id);
				// The timer starts when the clip is requested, not when it begins playing.
				now = System.currentTimeMillis();
				answered = false;
				
				// Each button gets back its own colour, replacing the grey, green and red marks
				// from the last answer.
				answer_btn_1.setBackgroundResource(R.drawable.blue_button);
				answer_btn_2.setBackgroundResource(R.drawable.green_button);
				answer_btn_3.setBackgroundResource(R.drawable.red_button);
				answer_btn_4.setBackgroundResource(R.drawable.yellow_button);
				answer_btn_5.setBackgroundResource(R.drawable.purple_button);
						
				
				// Set the buttons with the answer set
				answer_btn_1.setText( questionObj.answer_set_list.get(0) );
				answer_btn_2.setText( questionObj.answer_set_list.get(1) );
				answer_btn_3.setText( questionObj.answer_set_list.get(2) );
				answer_btn_4.setText( questionObj.answer_set_list.get(3) );
				answer_btn_5.setText( questionObj.answer_set_list.get(4) );
			
		
					
		}
		else
		{
			// Reached when the counter passes the last index, including at once if the list is
			// empty.
			Intent intent = new Intent(getApplicationContext(), ShowGameEnd.class);
			overridePendingTransition(0, 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// a solo round: one point per correct answer, the question ids as its items
			String playlist_item_list = "";
			// Joins ids in list order, e.g. ids 7, 12 and 30 give "7,12,30".
			for (int i = 0; i < question_list.size(); i++) playlist_item_list += (i > 0 ? "," : "") + question_list.get(i).question_id;
			// Every extra is passed as a string, numbers included.
			intent.putExtra("game_id", "-1");
			intent.putExtra("username", "");
			intent.putExtra("game_points", String.valueOf(correct_count));
			intent.putExtra("playlist_id", "0");
			intent.putExtra("playlist_item_list", playlist_item_list);
			intent.putExtra("correct_count", String.valueOf(correct_count));
			intent.putExtra("playlist_type", "0");
			StartGameActivity.this.startActivity(intent);
			finish();
		}
		Log.e(TAG,"Counter: " + question_counter);
		
	}
	
	
	private class getQuestions extends AsyncTask<String, String, String>
	{
	    private HashMap<String, String> mData = null;
	    public getQuestions(HashMap<String, String> data) {
	        // constructor to pass all parameters

	        mData = data;
	    }

	    /**
	     * Sends a POST with no body to the first URL given and returns the whole reply, each line
	     * followed by a newline.
	     */
	    protected String doInBackground(String... params)
	    {
	        String result = "";

	        HttpClient client = new DefaultHttpClient();

	        HttpPost post = new HttpPost(params[0]);
	        
	        try
	        {
	            HttpResponse response = client.execute(post);
	            InputStream is = null;

	            if (response != null) {
	                try {
	                    HttpEntity entity = response.getEntity();
	                    is = entity.getContent();
	                }
	                catch (Exception e) {
	                    Log.e(TAG, "Error in http connection "+e.toString());
	                }
	            }
	            // Any failure while reading leaves result as the empty string.
	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null)
	                {
	                    sb.append(line + "\n");
	                }
	                is.close();
	                result=sb.toString();
	            }
	            catch (Exception e) {
	                Log.e(TAG, "Error converting result "+e.toString());
	            }
	        }
	        catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        catch (Exception e) {
	            Log.e(TAG, "Error in http connection "+e.toString());
	        }
	        return result;

	    }

	    /**
	     * Runs on the UI thread, so question_list is filled and loadYoutube is called there.
	     */
	    protected void onPostExecute(String result) {
	        try {
	        	JSONArray resultParsed = (JSONArray) JSONValue.parse(result);
	        	
	        	// Each element must be an object with all five keys and an answer_set array; a
	        	// missing key returns null, and toString then throws into the catch below.
	        	for (int i=0; i<resultParsed.size(); i++) {
	        		JSONObject resultItem = (JSONObject) resultParsed.get(i);
	        		
	        		String yt_id = resultItem.get("yt_id").toString();
	        		String question = resultItem.get("question").toString();  
	        		String video_id = resultItem.get("video_id").toString();  
	        		String question_id = resultItem.get("question_id").toString();  
	        		String answer = resultItem.get("answer").toString();
        		
	        		JSONArray answerSetArray = (JSONArray) resultItem.get("answer_set");
        		
	        		List<String> answer_set_list = new ArrayList<String>();
        			for(int j=0; j<answerSetArray.size(); j++){
	        			// Answers are stored as text via toString, the same form setAnswer
	        			// compares with the stored answer.
	        			answer_set_list.add( answerSetArray.get(j).toString() );
	        		}
	        		Question questionObj = new Question(yt_id, video_id, question_id, question, answer, answer_set_list);
	        		question_list.add(questionObj);
	        	}
	        	// Runs only after every question has been added. Player setup is what leads to
	        	// loadQuestion, which reads question_list. An exception in parsing skips this
	        	// call, so no question is shown and the user is told.
	        	loadYoutube();
	        	   
	        } catch (Exception e) {
	            e.printStackTrace();
	            Toast.makeText(getApplicationContext(), "Sorry, the questions could not be loaded. Please try again.", Toast.LENGTH_LONG).show();
	        }
	    } 
	}

}
