/*
 * Lists the playlists returned by PersistentStore.getMyPlaylist(), one row per playlist showing
 * its name and a game-type label, and offers a store button that opens StoreActivity. onCreate
 * gets the store and wires the button. onResume rebuilds the whole list from the store each time
 * the screen comes to the foreground. It relies on onCreate having run first, since db is only
 * assigned there.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Screen of the user's own playlists; rows are not clickable here, only the store button leads
 * anywhere.
 */
public class MyPlaylistActivity extends Activity {
	
	private String TAG = "MyPlaylistActivity";
	
	protected MyApplication app;
	
	Context context;

	/**
	 * Assigned once in onCreate and read in onResume; the lifecycle guarantees onCreate runs
	 * before the first onResume.
	 */
	private PersistentStore db;
	
	private ListView listview;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation pair; onPause plays the mirrored pair so the transition reverses when
        // leaving.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_select_game_playlist);
        getActionBar().hide();
        
        context = getApplicationContext();
        
		// The store is fetched with the application context rather than the activity.
		if(db == null) db = PersistentStore.getInstance(context);
		
		app = (MyApplication)getApplication();
		
		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", "MyPlaylistActivity");
        
        // set the title
        TextView title  = (TextView) findViewById(R.id.title);
        title.setText("My Playlists");
        
        Button store_btn = (Button)findViewById(R.id.store_btn);
        store_btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            LaserAnalytics.getInstance().track("click", "store btn");
	            Intent i = new Intent(getApplicationContext(), StoreActivity.class);
	            // Extras on these screens are passed as strings and parsed by the receiver; the 0
	            // sent here differs from the 1 and 2 used for the two game types.
	            i.putExtra("playlist_type", String.valueOf(0));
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
	   
	   // The list is re-read on every resume, so the rows reflect the store's contents at that
	   // moment rather than at creation.
	   List <Playlist> my_playlist_list = db.getMyPlaylist();
	   List <String> playlist_name_list = new ArrayList <String>();
	   List <Integer> playlist_type_list = new ArrayList <Integer>();

	   // Splits the playlists into two parallel lists in which index i describes the same playlist
	   // in both, e.g. [A type 1, B type 2] becomes names ["A","B"] and types [1,2]; the adapter
	   // depends on this alignment.
	   for(int i=0; i < my_playlist_list.size(); i++){
		   Playlist playlist = my_playlist_list.get(i);
		   String playlist_name = playlist.getName();
		   int playlist_type = playlist.getType();
		   
		   playlist_name_list.add(playlist_name);
		   playlist_type_list.add(playlist_type);
	   }
	   
	   String[] playlist_name_arr = playlist_name_list.toArray(new String[playlist_name_list.size()]);
	   Integer[] playlist_type_arr = playlist_type_list.toArray(new Integer[playlist_type_list.size()]);
	   
	   // A new adapter replaces the previous one on each resume.
	   final MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, playlist_name_arr, playlist_type_arr);
	   listview = (ListView) findViewById(R.id.listview);
	   listview.setAdapter(adapter);
	}
	
	/**
	 * Row adapter backed by two same-length arrays; the name array drives the row count through
	 * the superclass.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] playlist_name_list;
		  private final Integer[] playlist_type_arr;

		  public MySimpleArrayAdapter(Context context, String[] playlist_name_list, Integer[] playlist_type_arr) {
		    super(context, R.layout.list_item_generic, playlist_name_list);
		    this.context = context;
		    this.playlist_name_list = playlist_name_list;
		    this.playlist_type_arr = playlist_type_arr;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Each call inflates its own row from list_item_generic.
		    View rowView = inflater.inflate(R.layout.list_item_generic, parent, false);
			TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
	        TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
	        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	        
	        firstLineTextView.setText(playlist_name_list[position]);

	        String playlist_type_str = "";
	        
	        // Type 1 shows "Guess The Artist", type 2 shows "Guess The Title", and any other
	        // value, such as 0, leaves the second line empty.
	        if(playlist_type_arr[position]==1) playlist_type_str = "Guess The Artist";
	        else if(playlist_type_arr[position]==2) playlist_type_str = "Guess The Title";
	        
	        secondLineTextView.setText(playlist_type_str);
	        
	        // Every row gets the same launcher icon.
	        imageView.setImageResource(R.drawable.ic_launcher);

		    return rowView;
		  }
	}
}
