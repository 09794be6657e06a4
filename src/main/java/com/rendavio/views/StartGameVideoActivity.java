/*
 * Runs a timed music-video quiz. After a five-step countdown it plays each playlist item's video
 * from app storage, offers four answer buttons and scores each answer by how quickly it came.
 * onCreate reads the game setup from string extras, resolves the playlist and wires the views;
 * showPreload then cycles the countdown labels and calls startGame, which hands off to loadVideo.
 * loadVideo, the round timer, setAnswer and skipped form a loop: each round ends on one of the two
 * answer paths, which record a response row and post a delayed call that advances question_counter
 * and reloads. When the item ids run out, the score and counts go to the end screen as string
 * extras.
 */
package com.rendavio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Game;
import com.rendavio.models.PlaylistItems;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartGameVideoActivity extends Activity {
    private Context context;
    private String TAG = "START_VIDEO_GAME_ACTIVITY";
    
    private PersistentStore db;
    private TextView videoCounter;
    private TextView pointsCounter;
    private TextView scoreCounter;
    private TextView pregameTextLbl;
    /**
     * Index into playlist_item_ids for the current round; only the delayed runnables in setAnswer
     * and skipped advance it, so it stays fixed while a round is being recorded.
     */
    private int question_counter = 0;
    private int game_id = 0;
    private int playlist_id = 0;
    private Game game = null;

    private Button answer_btn_1;
    private Button answer_btn_2;
    private Button answer_btn_3;
    private Button answer_btn_4;


    private File PATH;
    private String username;
    private String video_id;
    String playlist_item_list;
    private int playlist_type;
    private String playlistTypeLbl;
    /**
     * Points still on offer this round. loadVideo resets it to 150 and each timer tick lowers it
     * by one, so a correct answer after 4 seconds (40 ticks) banks 110.
     */
    private int round_points = 0;
    private int game_points = 0;
    private Button answer_btn_5;
    private Timer t;
    /**
     * Remaining ticks of the 100 ms round timer; 150 ticks give each video 15 seconds before
     * skipped runs.
     */
    private int time = 0;
    /**
     * True from setting a video path until the round is answered or skipped. setAnswer and skipped
     * both check it, so only the first of a click or a timeout counts, and clicks before the next
     * load do nothing.
     */
    boolean video_playing = false;
    private VideoView myVideoView;
    private int correct_count = 0;
    /**
     * now is taken when a round's countdown starts and stopped when the round ends; their
     * difference in milliseconds is stored as the response time.
     */
    private long now;
    private long stopped;
    private int response_time;
    /**
     * Parsed from the comma-separated playlist_item_list extra, e.g. "1,18" becomes {1, 18}; its
     * length sets how many rounds are played.
     */
    int[] playlist_item_ids;
    
    /**
     * Countdown labels shown one after another before play. titleArr must stay the same length,
     * because getAnimationArrSize measures only this array.
     */
    private String[] artistArr = {"Guess the Artist/Band","Get Ready","3","2","1"
    };

    private String[] titleArr = {"Guess the Title","Get Ready","3","2","1"
    };

    /**
     * Next index into the countdown label arrays, advanced once for each label shown.
     */
    private int counter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
 
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        setContentView(R.layout.activity_start_game_video);
        getActionBar().hide();
        LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_APP_ID");
        LaserAnalytics.getInstance().track("activity", "StartGameVideoActivity");
        
        
        // get query string
    	Intent intent = getIntent();

    	// The extras arrive as strings and are parsed here, so game_id and playlist_type must be
    	// present and numeric or Integer.parseInt throws and the activity fails to start.
    	game_id = Integer.parseInt(intent.getStringExtra("game_id"));
    	username = intent.getStringExtra("username");
    	playlist_item_list = intent.getStringExtra("playlist_item_list");
    	playlist_type = Integer.parseInt(intent.getStringExtra("playlist_type"));
    	 
    	  // Only types 1 and 2 are handled; any other value leaves playlistTypeLbl null, and
    	  // showPreload then sets no label text.
    	  switch(playlist_type){
          case 1:
         	 playlistTypeLbl = "Guess the Artist/Band";
               break;
          case 2:
         	 playlistTypeLbl = "Guess the Title";
               break;
           }
    	
	
		Log.e(TAG,"See here: "+ playlist_item_list);
		//playlist_item_list example = "1,18";
		String[] tempArr = playlist_item_list.split(",");
		playlist_item_ids = new int[tempArr.length];
		for (int i = 0 ; i < tempArr.length ; i++){
			// Each piece must be a bare integer, since parseInt does not trim, so "1, 18" would
			// throw on " 18".
			playlist_item_ids[i] = Integer.parseInt(tempArr[i]);
		}
    	
    	
		// check if external storage directory for video is accessible
		if (hasExternalStorage()) {
			// loadVideo looks for <video_id>.mp4 directly under this directory, so the files must
			// already be stored there.
			PATH = getExternalFilesDir(null);
		} else {
			PATH = getFilesDir();
		}
    	
    	
        context = this.getApplicationContext();
        if (db == null) {
            db = PersistentStore.getInstance(context);
        }  
        // A positive game_id means a saved game row exists and supplies the playlist; otherwise
        // the playlist_id extra is required.
        if (game_id > 0) {
        	game = db.get_game(game_id);
            this.playlist_id = game.getPlaylist_id();
        }else {
        	//no entry in game table 
        	this.playlist_id = Integer.parseInt(intent.getStringExtra("playlist_id"));
        }
       
        videoCounter = (TextView)findViewById(R.id.videoCounter);
        pointsCounter = (TextView)findViewById(R.id.pointsCounter);
        scoreCounter = (TextView)findViewById(R.id.scoreCounter);
        pregameTextLbl = (TextView)findViewById(R.id.pregameTextLbl);
        
        // Initial header text: loadVideo rewrites the video counter each round, while the score
        // changes only on a correct answer.
        videoCounter.setText("1 of 5\nVideos");
        scoreCounter.setText("0\nScore");
        
        
        myVideoView =(VideoView)findViewById(R.id.myvideoview);
        myVideoView.setMediaController(null);
        // Touching a stopped video restarts it; returning false leaves the touch event unconsumed.
        myVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (!myVideoView.isPlaying()){
            		myVideoView.start();
            	}
                return false;
            }
        });
        
        
        // Playback starts once setVideoPath in loadVideo has prepared the file, so loadVideo does
        // not call start itself.
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                myVideoView.requestFocus();
                myVideoView.start();
            }
        });
        
        //catch if video is invalid and cannot be played by videoview
        myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog. The round timer keeps running, so the round still ends by timeout or by an
            // answer.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	LaserAnalytics.getInstance().track("error",
                      "video can't be played, what: " + what + ", extra:" + extra);
                return true;
            }
        });

        
        // The four buttons map to positions 1 to 4 of the item's answer set; setAnswer uses that
        // number to pick the chosen text.
        answer_btn_1 = (Button) findViewById(R.id.answer_btn_1);
        answer_btn_1.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	setAnswer(1);
            }
        });
        
        answer_btn_2 = (Button) findViewById(R.id.answer_btn_2);
        answer_btn_2.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	setAnswer(2);
 
            }
        });
        
        answer_btn_3 = (Button) findViewById(R.id.answer_btn_3);
        answer_btn_3.setOnClickListener(new View.OnClickListener() {

        	@Override
            public void onClick(View v) {
        		setAnswer(3);

            }
        });
        
        answer_btn_4 = (Button) findViewById(R.id.answer_btn_4);
        answer_btn_4.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	setAnswer(4);

            }
        });
        
        //Initialize game response table
        db.clearGameResponse();

        //initialize
        showPreload();
    }
    
    /**
     * Shows the first countdown label, then chains the rest through the fade-out listener. Each
     * cycle fades in at 500 ms, fades out at 1000 ms and ends at 1200 ms, when the next label is
     * set and the same set is restarted. counter is 1 after the first label and 5 after the last,
     * at which point the listener calls startGame instead, about six seconds in.
     */
    private void showPreload(){
    	
    	switch(playlist_type){
        case 1:
	       pregameTextLbl.setText(artistArr[counter]);
            break;
        case 2:
        	pregameTextLbl.setText(titleArr[counter]);
            break;
    }
    	counter++;
    	
    	AnimationSet as = new AnimationSet(true); 
    	AlphaAnimation animation1 = new AlphaAnimation(0, 1.0f);
    	animation1.setDuration(200);
    	animation1.setStartOffset(500);
    	as.addAnimation(animation1);
    	AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0);
    	animation2.setDuration(200);
    	animation2.setStartOffset(1000);
    	as.addAnimation(animation2);
    	// The listener sits on the later fade, so it fires only once a label has fully faded out.
    	animation2.setAnimationListener(new Animation.AnimationListener() {
		    @Override public void onAnimationStart(Animation animation) {}
		    @Override public void onAnimationRepeat(Animation animation) {}
		    @Override public void onAnimationEnd(Animation animation) {
		    	// counter was already advanced past the label just shown, so it now names the next
		    	// label to display.
		    	int i = getCounter();
		    	
		    	if( i < getAnimationArrSize()){

		    		switch(playlist_type){
		            case 1:
		        		 pregameTextLbl.setText(artistArr[counter]);
		                break;
		            case 2:
		            	pregameTextLbl.setText(titleArr[counter]);
		                break;
		        }
		    		
		    		addCounter();	
		    		//show again
		    		pregameTextLbl.startAnimation(as);
		    		
		    	}
		    	else {
		    		startGame();
		    	}
		    	
		    }
		});
    	
	    
    	
    	pregameTextLbl.startAnimation(as);

    }
    
    private int getCounter(){
    	
    	return this.counter;
    	
    }
    
    private int getAnimationArrSize(){
    	
    	return this.artistArr.length;
    }
    
    private void addCounter(){
    	this.counter++;
    }
    
    /**
     * Swaps the countdown layout for the game layout and loads the first round; it is reached only
     * from the last countdown fade.
     */
    private void startGame(){
    
    	LinearLayout preGameCanvas = (LinearLayout)findViewById(R.id.preGameCanvas);
    	LinearLayout gameCanvas = (LinearLayout)findViewById(R.id.gameCanvas);
    	
    	preGameCanvas.setVisibility(View.GONE);
    	gameCanvas.setVisibility(View.VISIBLE);
    	loadVideo();

    }
    @Override
    protected void onPause() {
        super.onPause();
        
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
    
    
    /**
     * Back asks for confirmation instead of leaving. On Yes, a running round's timer and video are
     * stopped first so no later tick calls skipped, then the task is cleared back to the main
     * menu. No just closes the dialog and the round continues.
     */
    public void onBackPressed()
    {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			//if video is currently playing.. stop video
		    if (t != null){
	    		t.cancel();
	    		video_playing = false;
	    		myVideoView.requestFocus();
	    		myVideoView.stopPlayback();
	    	}
		    
		    LaserAnalytics.getInstance().track("click", "end game");
			Intent intent = new Intent(getApplicationContext(), MainMenuFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent); 
			finish();
		    }
		});
		
		alertDialog.setNegativeButton("No", null); 
		
		alertDialog.setMessage("Are you sure you want to end this game?");
		alertDialog.setTitle("End Game?");
		alertDialog.show();
    }
    
    /**
     * Both OK and cancelling the dialog lead to errorAction, so once this dialog is shown, the
     * user leaves the game either way.
     */
    private void showErrorDialog(){

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				errorAction();     
			}
		});
		

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				errorAction();
			}
		});
		
		alertDialog.setMessage("Sorry, an error occured while playing the video");
		alertDialog.setTitle("Unable to Play Video");
		alertDialog.show();

    }
    
    /**
     * Returns to the main menu with the task cleared and ends this activity, recording nothing
     * further.
     */
    private void errorAction(){
    	Intent intent = new Intent(getApplicationContext(), MainMenuFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent); 
		finish();
    }
    
    
    
    /**
     * Starts the round at question_counter or, once every item id has been used, opens the end
     * screen. A round fetches the item, sets its video, resets the buttons and restarts the
     * 150-point, 15-second countdown. The answer set must split into at least four comma-separated
     * entries, or the get calls below throw.
     */
    private void loadVideo() {
    	
    	Log.e(TAG,"Qns Counter: "+question_counter );

    	   //loop through the playlist item list
    	   if (question_counter < playlist_item_ids.length){

    		   // Shows the round 1-based, e.g. question_counter 0 gives "1 of 5"; the total is
    		   // fixed text.
    		   videoCounter.setText((question_counter + 1)+" of 5\nVideos");
    		   PlaylistItems playlist = db.getPlayListItem(playlist_item_ids[question_counter]);
    		   String[] answer_set_array = playlist.getAnswer_set().split(",");  
    		   
    		   List<String> answer_set = Arrays.asList(answer_set_array);
        		String correctAnswer = playlist.getAnswer();
        		
        		Log.e(TAG,"Answer: "+ correctAnswer );
        		
        		// load the video file for this item
        		video_id = playlist.getVideo_id();
        		File videoFile = new File(PATH, video_id+".mp4");
        		myVideoView.setVideoPath(videoFile.toString());
        		// Set before the timer starts, so a click at any point in the round is accepted as
        		// its answer.
        		video_playing = true;
        		
        		//clear button selections
        		answer_btn_1.setBackgroundResource(R.drawable.blue_button);
        		answer_btn_2.setBackgroundResource(R.drawable.blue_button);
        		answer_btn_3.setBackgroundResource(R.drawable.blue_button);
        		answer_btn_4.setBackgroundResource(R.drawable.blue_button);
        		
                // Button n shows answer_set entry n-1, the same index setAnswer reads back.
                answer_btn_1.setText(answer_set.get(0));
                answer_btn_2.setText(answer_set.get(1));
                answer_btn_3.setText(answer_set.get(2));
                answer_btn_4.setText(answer_set.get(3));
                
                round_points = 150;
                time = 150;
                
                // Taken just before the first tick, so the response time matches the start of the
                // countdown.
                now = System.currentTimeMillis();
                t = new Timer();
                // The task runs on the Timer's thread and posts each tick to the UI thread, where
                // the views and shared counters are changed. Every 100 ms it removes one point and
                // one tick; on the tick after time reaches 0, skipped ends the round.
                TimerTask task = new TimerTask() {
                	@Override
                	public void run() {
                	  runOnUiThread(new Runnable() {
                	    @Override
                	    public void run() { 
                	    	if(time > 0){
                	    		round_points--;
                      		  	pointsCounter.setText(""+round_points);
                    		  	time--;    	    		  
                    		}
                    		else if(time == 0){
                    			skipped();
                    		}
                	    	}
                	    });
                	}
                };
                // A delay of 0 makes the first tick immediate, so the shown points start at 149.
                t.scheduleAtFixedRate(task,0,100);
    	   } 
    	   else {
       	//out of questions -->
       	String game_id_str = String.valueOf(game_id);
       	// All values go as String extras, the same form this activity reads its own input in.
       	String game_points_str = String.valueOf(game_points);
       	String playlist_id_str = String.valueOf(playlist_id);
       	
    	   	//If done with quiz go to end game quiz
    	   	Intent intent = new Intent(getApplicationContext(), ShowGameEnd.class);
    	   	// Zero transitions plus FLAG_ACTIVITY_NO_ANIMATION make the switch to the end screen
    	   	// instant.
    	   	StartGameVideoActivity.this.overridePendingTransition(0, 0);
    	
    	   	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	   	intent.putExtra("game_id",game_id_str);
    	   	intent.putExtra("username", username);
    	   	intent.putExtra("game_points", game_points_str);
    	   	intent.putExtra("playlist_id", playlist_id_str);
    	   	// The item list and type are passed through unchanged, along with correct_count.
    	   	intent.putExtra("playlist_item_list", playlist_item_list);
    	   	intent.putExtra("playlist_type", String.valueOf(playlist_type));
    	   	intent.putExtra("correct_count", String.valueOf(correct_count));
    	   	startActivity(intent);
    	   	finish();
    	   	}       
    }

    /**
     * Ends a round on timeout: it records the item with answer "skipped", correct flag 0 and the
     * full elapsed time, shows a toast and advances after one second. The video_playing check
     * makes it do nothing if an answer already ended the round.
     */
    private void skipped () {
    	
    	stopped = System.currentTimeMillis();
    	
    	//Check if video is playing
    	if (video_playing){
    	//stop timer
   		t.cancel();
   		
   		//stop video and clear it
   		video_playing = false;
   		myVideoView.requestFocus();
   		myVideoView.stopPlayback();
    			
   		// About 15000 ms on a normal timeout, since now was taken when the countdown began.
   		response_time = (int)(stopped-now);
		Log.e(TAG,"Time to answer: " + response_time +" ms");
    			
   		
    		PlaylistItems playlist = db.getPlayListItem(playlist_item_ids[question_counter]);
    		String answer_set_str = playlist.getAnswer_set(); 
    		String correctAnswer = playlist.getAnswer();
    		String user_selected_answer = "skipped";
    			
    		db.setGameResponse(playlist_item_ids[question_counter], correctAnswer, user_selected_answer, 0, response_time, answer_set_str);
    		
    		Toast.makeText(getApplicationContext(), "You missed this round!", Toast.LENGTH_SHORT).show();
    			
    		// The Handler binds to the UI thread's looper, because skipped runs there via
    		// runOnUiThread.
    		final Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			  @Override
    			  public void run() {
    				 // The counter moves only here, after the pause, so the record above used the
    				 // current round's item id.
    				 question_counter = question_counter + 1;
    			     loadVideo();

    			  }
    			}, 1000);

    		
    	}
    }
    
    /**
     * Handles a press on position 1 to 4: it stops the timer and video, compares the chosen text
     * with the item's answer, stores the response, colours the buttons and moves on after two
     * seconds. A correct pick adds the remaining round_points to game_points and increments
     * correct_count; a wrong one scores 0 for the round.
     */
    private void setAnswer(int answer){
    	
    	stopped = System.currentTimeMillis();
    	
    	//Check if video is playing
    	if (video_playing){
    		
    		//stop timer
    		t.cancel();
    		
    		//stop video and clear it
    		video_playing = false;
    		myVideoView.requestFocus();
    		myVideoView.stopPlayback();
    		

    		PlaylistItems playlist = db.getPlayListItem(playlist_item_ids[question_counter]);
    		String answer_set_str = playlist.getAnswer_set(); 
    		List<String> answer_set = Arrays.asList(answer_set_str.split(","));
    		String correctAnswer = playlist.getAnswer();
    		// answer is 1-based, so button 3 reads answer_set index 2.
    		String user_selected_answer = answer_set.get(answer-1);

    		int userCorrectFlag = 0;
    		// Comparison is exact string equality, including any spaces left by the comma split.
    		if (correctAnswer.equals(user_selected_answer)) {
    			userCorrectFlag = 1;
    			correct_count ++;
    		}
    		
    		// Elapsed milliseconds since loadVideo took now, e.g. a press 4.2 s in stores 4200.
    		response_time = (int)(stopped-now);
    		Log.e(TAG,"Time to answer: " + response_time +" ms");
    		
    		db.setGameResponse(playlist_item_ids[question_counter], correctAnswer, user_selected_answer, userCorrectFlag, response_time, answer_set_str);
    		
     		if (!correctAnswer.equals(user_selected_answer)){
    			Log.e(TAG,"Wrong! " + correctAnswer);
    			 pointsCounter.setText("0");

    			//Clear all button selection
    			 answer_btn_1.setBackgroundResource(R.drawable.grey_button);
   	    		 answer_btn_2.setBackgroundResource(R.drawable.grey_button);
   	    		 answer_btn_3.setBackgroundResource(R.drawable.grey_button);
   	    		 answer_btn_4.setBackgroundResource(R.drawable.grey_button);
    			 
   	    		 //find correct answer 
    			 int correctAnsPos = 0;
    			 for (int i = 0; i < answer_set.size(); i++){
    				 if (answer_set.get(i).equals(correctAnswer)){
    					 correctAnsPos = i+1;
    				 }	
    			 }
    			
   	    		 switch (correctAnsPos) {
    				 case 1: answer_btn_1.setBackgroundResource(R.drawable.green_button);
    						break;
    				 case 2: answer_btn_2.setBackgroundResource(R.drawable.green_button);
    						break;
    				 case 3: answer_btn_3.setBackgroundResource(R.drawable.green_button);
    						break;
    				 case 4: answer_btn_4.setBackgroundResource(R.drawable.green_button);
    						break;
    			 }	    			 
    			 
    			 // Painted after the green pass, so the user's wrong pick shows red.
    			 switch (answer) {
    				 case 1: answer_btn_1.setBackgroundResource(R.drawable.red_button);
    						break;
    				 case 2: answer_btn_2.setBackgroundResource(R.drawable.red_button);
    						break;
    				 case 3: answer_btn_3.setBackgroundResource(R.drawable.red_button);
    						 break;
    				 case 4: answer_btn_4.setBackgroundResource(R.drawable.red_button);
    						break;
    			 }
    		} else {
    			Log.e(TAG,"Correct! " + correctAnswer);	
    			// round_points holds what the timer left, e.g. 150 minus 42 ticks adds 108.
    			game_points = game_points + round_points;
    			scoreCounter.setText(game_points+"\nScore");
                pointsCounter.setText(round_points+"!"); 
                Toast.makeText(getApplicationContext(), "You scored "+round_points+"!", Toast.LENGTH_SHORT).show();                
    			
     	   		 //highlight correct answer intention-->> show user answer color  
     	   		 answer_btn_1.setBackgroundResource(R.drawable.grey_button);
      	    	 answer_btn_2.setBackgroundResource(R.drawable.grey_button);
      	    	 answer_btn_3.setBackgroundResource(R.drawable.grey_button);
      	    	 answer_btn_4.setBackgroundResource(R.drawable.grey_button);
       	    	 // Only the chosen button turns green; the others were greyed just above.
       	    	 switch (answer) {
       				 case 1: answer_btn_1.setBackgroundResource(R.drawable.green_button);
       						break;
       				 case 2: answer_btn_2.setBackgroundResource(R.drawable.green_button);
       						break;
       				 case 3: answer_btn_3.setBackgroundResource(R.drawable.green_button);
       						break;
       				 case 4: answer_btn_4.setBackgroundResource(R.drawable.green_button);
       						break;
       			 }    		
    		}
    		
    		// The two-second pause keeps the colours visible before loadVideo resets them to blue.
    		final Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			  @Override
    			  public void run() {
    				 question_counter = question_counter + 1;
    			     loadVideo();

    			  }
    			}, 2000);
    	}
    }
    
    /**
     * Builds a File under getExternalFilesDir and reports true when that reference is non-null;
     * onCreate uses the result to choose between external and internal app storage.
     */
    private boolean hasExternalStorage() {

		File externalDir = new File(this.getExternalFilesDir(null),
				"DemoFile.jpg");

		if (null != externalDir) {
			return true;
		}

		return false;
	}

}
