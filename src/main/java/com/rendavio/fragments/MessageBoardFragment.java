/*
 * Lists the message boards fetched from the server and opens a board's topics when one is tapped.
 * onStart wires the click listener and starts getBoardList. Its background step POSTs to the board
 * endpoint, and its result handler parses a JSON array of objects with "id" and "title" into two
 * parallel arrays. Those arrays feed MySimpleArrayAdapter for display and are read by list
 * position on a click, so they must keep the same length and order. The fragment itself is kept as
 * a shared static instance.
 */
package com.rendavio.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.MyApplication;
import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MessageBoardFragment extends Fragment {

	private String TAG = "MessageBoardFragment";
	
	private static MessageBoardFragment messageBoardFragment = null;
	protected MyApplication app;
	private TextView title;
	private ListView listview;
	private Context context;

	/**
	 * These are parallel arrays filled in onPostExecute: index i holds the id and title of the
	 * same board.
	 */
	private String thread_id_arr[];
	private String thread_title_arr[];
	
	private FragmentManager fragmentManager;
	
	/**
	 * Set on each list click; displayMessageBoardTopicsFragment expects it to be assigned before
	 * it is called.
	 */
	private MessageBoardTopicsFragment messageBoardTopicsFragment;
	private MessageBoardThreadFragment messageBoardThreadFragment;
	
	public static MessageBoardFragment getInstance() {
		if (messageBoardFragment == null) {
			messageBoardFragment = new MessageBoardFragment();
		}
		return messageBoardFragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listview_generic, container, false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        title = (TextView) getView().findViewById(R.id.title);
        listview = (ListView) getView().findViewById(R.id.listview);
        
        fragmentManager = getFragmentManager();
		// Makes sure the static instance is set, creating one if none exists, so the click handler
		// can hide it.
		messageBoardFragment = MessageBoardFragment.getInstance();
		messageBoardThreadFragment = MessageBoardThreadFragment.getInstance();

	}
	
	@Override
	public void onStart() {
        super.onStart();
        context = this.getActivity().getApplicationContext();
        app = (MyApplication)this.getActivity().getApplication();
        
        title.setText("Message Boards");
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// The tapped row's position indexes both arrays: position 2 opens the board at
				// thread_id_arr[2] under the title thread_title_arr[2].
				messageBoardTopicsFragment = MessageBoardTopicsFragment.newInstance(thread_title_arr[position], thread_id_arr[position]);
				// Only fragments that are already added can be hidden; the board list and thread
				// screens are hidden so the topics screen has the container to itself.
				if (messageBoardFragment.isAdded()) {
					ft.hide(messageBoardFragment);
				}
				
				if (messageBoardThreadFragment.isAdded()) {
					ft.hide(messageBoardThreadFragment);
				}
				
				if (messageBoardTopicsFragment.isAdded()) {
					ft.show(messageBoardTopicsFragment);
				} else {
					ft.add(R.id.main_fragment_container, messageBoardTopicsFragment).show(messageBoardTopicsFragment);
				}
				// Recording the transaction lets Back undo it, which shows the hidden board list
				// again.
				ft.addToBackStack(null);
				ft.commit();
			}
		});
        
        // The board list is fetched again each time the fragment starts.
        new getBoardList().execute();
        LaserAnalytics.getInstance().track("activity", TAG);
	}
	
	/**
	 * Shows the current topics fragment, adding it to the main container if needed; it hides
	 * nothing and adds nothing to the back stack.
	 */
	protected void displayMessageBoardTopicsFragment() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (messageBoardTopicsFragment.isAdded()) {
			ft.show(messageBoardTopicsFragment);
		} else {
			ft.add(R.id.main_fragment_container, messageBoardTopicsFragment);
		}
		ft.commit();
	}
	
    /**
     * The row count comes from the id array passed to the superclass, while getView shows the
     * title at the same position, so both arrays need equal length.
     */
    public class MySimpleArrayAdapter extends ArrayAdapter<String> {
      private final Context context;
      private final String[] thread_id_arr;
      private final String[] thread_title_arr;

      public MySimpleArrayAdapter(Context context, String[] thread_id_arr, String[] thread_title_arr) {
        super(context, R.layout.list_item_generic, thread_id_arr);
        this.context = context;
        this.thread_id_arr = thread_id_arr;
        this.thread_title_arr = thread_title_arr;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call instead of reusing convertView; the second line is
        // blanked and every row gets the launcher icon.
        View rowView = inflater.inflate(R.layout.list_item_generic, parent, false);
        TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
        TextView  secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        firstLineTextView.setText(thread_title_arr[position]);
        secondLineTextView.setText("");
        imageView.setImageResource(R.drawable.ic_launcher);

        return rowView;
      }
    }
    
	private class getBoardList extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {

			String result = "";
		    HttpClient httpclient = new DefaultHttpClient();
		    // The request carries no body, and the reply is read whole into result.
		    HttpPost httppost = new HttpPost("http://api.example/rendavio/messageboard/");
		    
		    try {
		        // execute HTTP post request
		        HttpResponse response = httpclient.execute(httppost);
		        InputStream is = null;

		        // If getting the content throws, is stays null; the read below then throws, the
		        // exception is caught, and result stays empty.
		        if(response!=null) try {
		        	HttpEntity entity = response.getEntity();
		        	is = entity.getContent();
		        } catch (Exception e) {
		            Log.e(TAG, "Error in http connection "+e.toString());
		        }

		        try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) sb.append(line + "\n");
		            is.close();
		            result=sb.toString();
		        } catch(Exception e) {
		            Log.e(TAG, "Error converting result "+e.toString());
		        }
		    } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		        Log.e(TAG, "Error in http connection "+e.toString());
			}
		    
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
	        List<String> thread_id_list = new ArrayList<String>();
	        List<String> thread_title_list = new ArrayList<String>();

			try {
				// An empty or non-array reply makes the parse, cast or size call throw, and an
				// object missing "id" or "title" throws at toString; the catch then leaves the old
				// arrays and adapter as they were.
				Object obj = JSONValue.parse(result);
				JSONArray resultParsed = (JSONArray) obj;
				
				for (int i = 0; i < resultParsed.size(); i++) {
					JSONObject resultItem = (JSONObject) resultParsed.get(i);
					String thread_id = resultItem.get("id").toString();
					String thread_title = resultItem.get("title").toString();
					thread_id_list.add(thread_id);
					thread_title_list.add(thread_title);
				}
				
		        // The fields are replaced only after every item has parsed, so a failure partway
		        // through keeps the previous list.
		        thread_id_arr = thread_id_list.toArray(new String[thread_id_list.size()]);
		        thread_title_arr = thread_title_list.toArray(new String[thread_title_list.size()]);
		        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, thread_id_arr, thread_title_arr);
		        listview.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	    }
	}
}
