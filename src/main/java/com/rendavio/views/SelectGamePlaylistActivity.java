/*
 * Second step of starting a game: receives playlist_type, game_id and username as string extras,
 * lists the stored playlists of that type, and on a row tap starts LoadGameActivity with game_id,
 * username, the tapped playlist's id and the type. playlist_id_arr is shared between onResume,
 * which fills it, and the click listener, which reads it by row position. The store button
 * forwards the current type to StoreActivity. Both onResume and the button depend on playlist_type
 * having been parsed in onCreate.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.R;
import com.rendavio.models.Playlist;
import com.zenvovio.analytics.LaserAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SelectGamePlaylistActivity extends Activity {

	private String TAG = "SelectGamePlaylistActivity";
	
	protected MyApplication app;
	
	// my db instance
	private PersistentStore db;
	
	Context context;
	
	// views
    private Button store_btn;
    private ListView listview;
    
    // playlist info
    private int playlist_type;
    /**
     * Rebuilt on every resume; the item click listener reads it by row position, so it must stay
     * aligned with the names shown.
     */
    private String[] playlist_id_arr;
    private String username;
    private String game_id;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_select_game_playlist);
        getActionBar().hide();
        
        context = getApplicationContext();
        
        LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
        LaserAnalytics.getInstance().track("activity", "SelectGamePlaylistActivity");
        
        // Database
  		if(db == null) db = PersistentStore.getInstance(context);
  		
  		// set the title
        TextView title  = (TextView) findViewById(R.id.title);
        title.setText("Select a playlist to play");
            
        // get the playlist type, game and user
     	Intent i = getIntent();
 		// The extra must be a numeric string; Integer.parseInt throws NumberFormatException on
 		// null or non-numeric text. SelectGameTypeActivity sends "1" or "2".
 		playlist_type = Integer.parseInt(i.getStringExtra("playlist_type"));
 		game_id = i.getStringExtra("game_id");
 		username = i.getStringExtra("username");

	    store_btn = (Button)findViewById(R.id.store_btn);
	    store_btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            LaserAnalytics.getInstance().track("click", "store btn");
	            Intent i = new Intent(getApplicationContext(), StoreActivity.class);
	            // Opens the store filtered to the same type the user is choosing from.
	            i.putExtra("playlist_type", String.valueOf(playlist_type));
	            startActivity(i);
	  		}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	@Override
	public void onResume() {
	   super.onResume();
	   
	   // in case db was closed
	   if(db == null) db = PersistentStore.getInstance(context);
		
	   // get the list of playlists
	   List <Playlist> playlist_list = db.getPlaylistByType(playlist_type);
	   // Names and ids are collected in parallel so that position i of each refers to the same
	   // playlist.
	   List <String> playlist_name_list = new ArrayList <String>();
	   List <String> playlist_id_list = new ArrayList <String>();

	   for(int i=0; i < playlist_list.size(); i++){
		   Playlist playlist = playlist_list.get(i);
		   String playlist_name = playlist.getName();
		   // Ids are turned into strings because they travel onward as string extras.
		   String playlist_id = String.valueOf(playlist.getId());
		   
		   playlist_name_list.add(playlist_name);
		   playlist_id_list.add(playlist_id);
	   }
	   
	   String[] playlist_name_arr = playlist_name_list.toArray(new String[playlist_name_list.size()]);
	   // Kept in a field rather than a local so the click listener reads the array built by the
	   // latest resume.
	   playlist_id_arr = playlist_id_list.toArray(new String[playlist_id_list.size()]);
		
	   final MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, playlist_name_arr, playlist_id_arr);
	   listview = (ListView) findViewById(R.id.listview);
	   listview.setAdapter(adapter);
	   
	   // Reinstalled on every resume, replacing the previous listener; position picks the id, e.g.
	   // tapping the second row sends playlist_id_arr[1].
	   listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		        Intent intent = new Intent(getApplicationContext(), LoadGameActivity.class);
	 			intent.putExtra("game_id", game_id);
	 			intent.putExtra("username", username);
	 			intent.putExtra("playlist_id", playlist_id_arr[position]);
	 			// The type is converted back to a string so LoadGameActivity receives it in the
	 			// same form as the other extras.
	 			intent.putExtra("playlist_type", String.valueOf(playlist_type));
	 			startActivity(intent);
		    }
	  	});
	}
	
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] playlist_name_arr;
		  private final String[] playlist_id_arr;

		  public MySimpleArrayAdapter(Context context, String[] playlist_name_arr, String[] playlist_id_arr) {
		    // The superclass receives the id array, so the row count equals the number of ids; the
		    // name array has the same length, so every position has a name.
		    super(context, R.layout.list_item_generic, playlist_id_arr);
		    this.context = context;
		    this.playlist_name_arr = playlist_name_arr;
		    this.playlist_id_arr = playlist_id_arr;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.list_item_generic, parent, false);
			TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
	        TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
	        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	        
	        firstLineTextView.setText(playlist_name_arr[position]);
	        // The second line is deliberately blank on this screen.
	        secondLineTextView.setText("");
	        imageView.setImageResource(R.drawable.ic_launcher);

		    return rowView;
		  }
	}
}
