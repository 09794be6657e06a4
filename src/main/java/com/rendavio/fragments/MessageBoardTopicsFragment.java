/*
 * Shows the topics of one message board, fetched from a server, and lets the user open a topic or
 * start a new one. The title and board id come from the arguments bundle in onCreateView, views
 * are bound in onActivityCreated, and onStart wires the click handlers and starts the fetch. The
 * background task posts the board id and returns the raw response text. onPostExecute parses it
 * into parallel arrays, stored on the fragment and given to the adapter. The click handlers index
 * those fragment arrays by row position, so the arrays must stay aligned with the adapter's rows.
 */
package com.rendavio.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

public class MessageBoardTopicsFragment extends Fragment {
	/**
	 * Used both as the log tag and as the name recorded by the analytics call in onStart.
	 */
	private String TAG = "MessageBoardTopicsFragment";
	private Context context;
	protected MyApplication app;
	private TextView title_lbl;
	private ListView listview;
	private Button new_btn;
	/**
	 * These three arrays are parallel: index i in each refers to the same topic, and the item
	 * click listener reads them by the clicked row position.
	 */
	private String[] thread_message_arr;
	private String[] thread_username_arr;
	private String[] topic_id_arr;
	/**
	 * Directory holding the current user's cached profile picture, read by setUserProfileImg.
	 */
	private File PATH;
	private String username;
	private String title;
	private String board_id;
	/**
	 * Set by newInstance, getInstance and onActivityCreated; both click handlers hide whichever
	 * instance this points to before showing the next fragment.
	 */
	private static MessageBoardTopicsFragment messageBoardTopicsFragment;
	
	/**
	 * Stores title and board_id in the arguments bundle, which onCreateView reads back, and also
	 * replaces the shared static instance.
	 */
	public static MessageBoardTopicsFragment newInstance(String title, String board_id) {
		messageBoardTopicsFragment = new MessageBoardTopicsFragment();
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putString("board_id", board_id);
	    messageBoardTopicsFragment.setArguments(args);
	    return messageBoardTopicsFragment;
	}
	
	/**
	 * Lazily creates an instance with an empty title and an empty board id when none exists yet.
	 */
	public static MessageBoardTopicsFragment getInstance() {
		if (messageBoardTopicsFragment == null) {
			messageBoardTopicsFragment = newInstance("", "");
		}
	  return messageBoardTopicsFragment;
	}
	
	/**
	 * Only sets the fields; onCreateView overwrites both from the arguments, so values set before
	 * the view is created are replaced.
	 */
	public void setBoard(String title, String board_id) {
		this.title = title;
		this.board_id = board_id;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		
	  // Assumes arguments were set, as newInstance does; a fragment built without them has a null
	  // bundle here.
	  Bundle bundle = this.getArguments();
	  this.title = bundle.getString("title");
	  this.board_id = bundle.getString("board_id");
		
	  return inflater.inflate(R.layout.fragment_messageboard_topic_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // Looked up here because getView only returns the inflated layout once onCreateView has
	    // finished.
	    title_lbl = (TextView)getView().findViewById(R.id.title);
	    listview = (ListView)getView().findViewById(R.id.listview);
	    new_btn = (Button)getView().findViewById(R.id.new_btn);
	    // Points the static field at this instance, so the hide calls in the click handlers target
	    // the fragment actually on screen, even if the system re-created it.
	    messageBoardTopicsFragment = this;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The application context is kept for the adapter's row inflation.
		context = getActivity().getApplicationContext();
		this.app = (MyApplication)getActivity().getApplication();
		
		// Compared with each row's username in the adapter to choose the local profile picture for
		// the user's own topics.
		this.username = app.getUsername();
		this.PATH = app.getPATH();
		this.title_lbl.setText(this.title);
	    
		// Opens the thread view for the clicked row, passing that row's message and topic id taken
		// from the parallel arrays.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, final View view,
		          int position, long id) {
		    	  		
		    	  FragmentManager fragmentManager = getFragmentManager();
		    	  FragmentTransaction ft = fragmentManager.beginTransaction();
		    	  MessageBoardThreadFragment messageBoardThreadFragment = MessageBoardThreadFragment.newInstance(thread_message_arr[position], topic_id_arr[position]);
		    	  
		          // Hiding instead of replacing keeps this fragment's views and state alive
		          // underneath the new fragment.
		          if(messageBoardTopicsFragment.isAdded()){ // if the fragment is already in container
		            ft.hide(messageBoardTopicsFragment);
		          }
		          if(messageBoardThreadFragment.isAdded()){ // if the fragment is already in container
		              ft.show(messageBoardThreadFragment);
		          } else { // fragment needs to be added to frame container		          
		              ft.add(R.id.main_fragment_container, messageBoardThreadFragment).show(messageBoardThreadFragment);
		          }
		          
		          // Putting the transaction on the back stack lets the back button undo it, which
		          // removes the thread fragment and shows this list again.
		          ft.addToBackStack(null);
		          ft.commit();
		        }
		      });
		
		// Opens the form for a new topic on this board, using the same hide, add and back-stack
		// steps as the item click.
		new_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
          	  MessageBoardCreateFragment messageBoardCreateFragment = MessageBoardCreateFragment.newInstance(board_id);
          	  FragmentManager fragmentManager = getFragmentManager();
	    	  FragmentTransaction ft = fragmentManager.beginTransaction();
        	        	  
	          if(messageBoardTopicsFragment.isAdded()){ // if the fragment is already in container
	            ft.hide(messageBoardTopicsFragment);
	          }
	          if(messageBoardCreateFragment.isAdded()){ // if the fragment is already in container
	              ft.show(messageBoardCreateFragment);
	          } else { // fragment needs to be added to frame container		          
	              ft.add(R.id.main_fragment_container, messageBoardCreateFragment).show(messageBoardCreateFragment);
	          }
	          
	          ft.addToBackStack(null);
	          ft.commit();
            }
          });
		
		
		//get message board thread list
		new getBoardThreadList().execute(board_id);
		// Records a view event named by TAG each time the fragment starts.
		LaserAnalytics.getInstance().track("activity", this.TAG);
	  }
	
	@Override
	public void onResume() {
	    super.onResume();
	    //get message board thread list
		new getBoardThreadList().execute(board_id);
	}
	
	/**
	 * Lets other code request a fresh fetch; the list is rebuilt when the task finishes.
	 */
	public void refreshList() {
		//get message board thread list
		new getBoardThreadList().execute(board_id);
	}
	
	/**
	 * When the app's profile image setting is not "default", it loads "<username>.jpg" from PATH
	 * and leaves the icon unchanged if that file is missing; otherwise it uses the stored avatar
	 * index into Constants.avatars. Any exception, such as an index out of range, is printed and
	 * the layout's icon stays.
	 */
	private void setUserProfileImg(ImageView profileImg) {
		try {
			if (!app.getProfileImg().equals("default")) {
				
				File outputFile = new File(this.PATH,(this.username+".jpg"));
				if(outputFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
					profileImg.setImageBitmap(myBitmap);
				}
				
			} else {
				int position = app.getProfileAvatar();
				profileImg.setImageResource(Constants.avatars[position]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds one row per topic from parallel arrays; the row count comes from thread_message_arr,
	 * passed to super, so the other arrays must be at least that long.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] thread_message_arr;
	  private final String[] thread_username_arr;
	  private final String[] topic_id_arr;
	  private final Integer[] user_id_array;
	  private final String[] date_created_array;
	  private final Integer[] profile_image_id_arr;

	  public MySimpleArrayAdapter(Context context, String[] thread_message_arr, String[] thread_username_arr, String[] topic_id_arr, Integer[] user_id_array, String[] date_created_array, Integer[] profile_image_id_arr) {
	    super(context, R.layout.list_item_msgboard, thread_message_arr);
	    this.context = context;
	    this.thread_message_arr = thread_message_arr;
	    this.thread_username_arr = thread_username_arr;
	    this.topic_id_arr = topic_id_arr;
	    this.user_id_array = user_id_array;
	    this.date_created_array = date_created_array;
	    this.profile_image_id_arr = profile_image_id_arr;
	  }
	  
	  public void getMessage() {
		  
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call; convertView is not reused.
	    View rowView = inflater.inflate(R.layout.list_item_msgboard, parent, false);
	    TextView firstLineTextView = (TextView) rowView.findViewById(R.id.firstLine);
	    TextView secondLineTextView = (TextView) rowView.findViewById(R.id.secondLine);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	    firstLineTextView.setText(thread_message_arr[position]);
	    // For example, username "user1" and date "07 Mar 2015" give the second line "user1, 07 Mar
	    // 2015".
	    secondLineTextView.setText(thread_username_arr[position] + ", " + date_created_array[position]);
	    
	    // Rows by the logged-in user show the local profile picture, while other rows use the
	    // avatar index sent by the server.
	    if (thread_username_arr[position].equals(username)){
	    	setUserProfileImg(imageView);
	    } else {
	    	Integer avatar = profile_image_id_arr[position];
	    	// A null, negative or too-large index leaves the layout's default icon instead of
	    	// throwing.
	    	if (avatar != null && avatar >= 0 && avatar < Constants.avatars.length) {
	    		imageView.setImageResource(Constants.avatars[avatar]);
	    	}
	    }
	    
	    return rowView;
	  }
	}
	
	/**
	 * doInBackground runs the network request on a worker thread, and onPostExecute runs on the UI
	 * thread, where it may touch the list view.
	 */
	private class getBoardThreadList extends AsyncTask<String, String, String>
	{
	
		@Override
		protected String doInBackground(String...params){
			// Stays an empty string if the request or the reading fails; onPostExecute then cannot
			// parse it and leaves the list as it was.
			String result = "";
			
			String board_id = params[0].toString();
				    		
		   	HttpClient client = new DefaultHttpClient();
	    	HttpPost post = new HttpPost("http://board-host.example/messageboard/getBoard");
	
	    	try {
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    	// The board id is sent as a URL-encoded form field.
		    	nameValuePairs.add(new BasicNameValuePair("board_id", board_id));
		    	
		    	post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    HttpResponse response = client.execute(post);
			    InputStream is = null;
			    
			    if (response != null) {
		            try {
		              HttpEntity entity = response.getEntity();
		              is = entity.getContent();
		            } catch(Exception e) {
		                Log.e(TAG,"Error in http connection "+e.toString());
		            }
		        }
		
		        try{
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		
		            // The lines are rejoined with "\n", which the JSON parser treats as
		            // whitespace.
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            
		            is.close();
		            result = sb.toString();
		        }
		        catch (Exception e) {
		            Log.e(TAG, "Error converting result "+e.toString());
		        }
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}catch (Exception e1) {
				Log.e(TAG, "Error in http connection "+e1.toString());
			}
		return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// HTTP Post result
	        List<String> topic_id_list = new ArrayList<String>();
	        List<String> thread_message_list = new ArrayList<String>();
	        List<String> thread_username_list = new ArrayList<String>();
	        List<Integer>  user_id_list = new ArrayList<Integer>();
	        List<Integer>  profile_image_id_list = new ArrayList<Integer>();
	        List<String> date_created_list = new ArrayList<String>();
	        	         
	        try {
	        	 // Expects a top-level JSON array of objects, each with id, username, message,
	        	 // user_id, profile_image_id and date_created. A missing key or a non-numeric id
	        	 // throws, which abandons the whole parse.
	        	 Object obj=JSONValue.parse(result);
	             JSONArray resultParsed = (JSONArray)obj;
	             
	             for (int i=0;i<resultParsed.size();i++)
	             {
	            	 JSONObject resultItem = (JSONObject)resultParsed.get(i);
	            	 String id = (resultItem.get("id")).toString();
	            	 String username = (resultItem.get("username")).toString();
	            	 String message = (resultItem.get("message")).toString();
	            	 int user_id = Integer.parseInt(resultItem.get("user_id").toString());
	            	 int profile_image_id = Integer.parseInt(resultItem.get("profile_image_id").toString());
	            	 String date_created = (resultItem.get("date_created")).toString();
	            	 
	            	 // For example, "2015-03-07 9:05:00" parses and is reformatted as "07 Mar
	            	 // 2015". The output month name follows the device's default locale.
	            	 Date d1 = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH).parse(date_created);
	            	 SimpleDateFormat newDate = new SimpleDateFormat("dd MMM yyyy");
	            	 date_created = newDate.format(d1);
	            	 
	            	 topic_id_list.add(id);
	            	 thread_message_list.add(message);
	            	 thread_username_list.add(username);
	            	 user_id_list.add(user_id);
	            	 date_created_list.add(date_created);
	            	 profile_image_id_list.add(profile_image_id);
	             }
	             
	             //convert list to array
	             Integer[] user_id_array = user_id_list.toArray(new Integer[user_id_list.size()]);
	             Integer[] profile_image_id_arr = profile_image_id_list.toArray(new Integer[profile_image_id_list.size()]);
	             String[] date_created_array = date_created_list.toArray(new String[date_created_list.size()]);
	             // The fragment arrays are replaced only after every item has parsed, just before
	             // the new adapter is set, so click positions always match the rows shown.
	             thread_message_arr = thread_message_list.toArray(new String[thread_message_list.size()]);
	             thread_username_arr = thread_username_list.toArray(new String[thread_username_list.size()]);
	             topic_id_arr = topic_id_list.toArray(new String[topic_id_list.size()]);
	             
	             MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(context, thread_message_arr, thread_username_arr, topic_id_arr, user_id_array, date_created_array, profile_image_id_arr);
	    	 	 listview.setAdapter(adapter);

	        } catch (Exception e){
	        	// On any failure the previous arrays and adapter remain, so the old list stays
	        	// visible and clickable.
	        	e.printStackTrace();
	        }
	        
		}
	}

}
