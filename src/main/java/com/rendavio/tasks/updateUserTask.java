/*
 * Fetches a user's counters and playlists from the server and spreads them into the shared
 * MyApplication object, an optional avatar view and PersistentStore. doInBackground posts the
 * username and regId and returns the raw body. onPostExecute, on the UI thread, parses it, pushes
 * the counters into the app, sets the avatar image and builds Playlist objects for setPlayList.
 * Errors at any step are logged or printed and never reach the caller.
 */
package com.rendavio.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.rendavio.Constants;
import com.rendavio.MyApplication;
import com.rendavio.PersistentStore;
import com.rendavio.models.Playlist;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class updateUserTask extends AsyncTask<String, Integer, String> 
{
	private String TAG = "UPDATE_USER_TASK";
    private PersistentStore db;

    protected MyApplication app;
    /**
     * Stays null with the two-argument constructor, and onPostExecute then skips the image update.
     */
    private ImageView profileImg = null;

    public updateUserTask(Context c, MyApplication a) 
    {   
    	
        this.app = a;
    	// db is an instance field and starts null on every new task, so this check always passes
    	// and getInstance is always called.
    	if(db == null)
    		db = PersistentStore.getInstance(c);

    	
    }

    public updateUserTask(Context c, MyApplication a, ImageView profileImage) 
    {   
    	
        this.app = a;
    	if(db == null)
    		db = PersistentStore.getInstance(c);
    	
    	this.profileImg = profileImage;

    	
    }

    @Override
    protected void onPreExecute() 
    {
      
    }

    @Override
    protected String doInBackground(String... params)
    {
    	
    	String result = "";
    	
    	// Expects username then regId; fewer than two parameters throws here, before the try
    	// block.
    	String username = params[0].toString();
    	String regId = params[1].toString();
    	

    	HttpClient client = new DefaultHttpClient();
    	HttpPost post = new HttpPost("https://game-server.example/rendavio/playlist/getPlaylist");

    	try 
	    	{
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("username", username));
	            nameValuePairs.add(new BasicNameValuePair("regId", regId));
	
	            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));	 
	            HttpResponse response = client.execute(post);
	            InputStream is = null;
	            // If reading the entity fails, is stays null, the reader below throws, the next
	            // catch logs it and result stays empty.
	            if (response != null) {
	                try {
	                    HttpEntity entity = response.getEntity();
	                    is = entity.getContent();
	                } catch (Exception e) {
	                    Log.e(TAG, "Error in http connection "+e.toString());
	                }
	                 
	            }
	            
	            
		         // convert response to string
	            try{
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    // Unlike the FBID task, line breaks are kept by appending "\n" after each
	                    // line.
	                    sb.append(line + "\n");
	                }
	                is.close();
	                result = sb.toString();
	            }
	            catch(Exception e){
	                Log.e(TAG, "Error converting result "+e.toString());
	            }
    	
    		} 
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Error in http connection "+e.toString());
        }
        

    	// An empty string here means the request or the read failed; onPostExecute then fails on
    	// its first key lookup and only prints the error.
    	return result;
    	
    	
    }

    @SuppressWarnings("unused")
	@Override
    protected void onPostExecute(String result)
    {
    	List<Playlist> playlist_list = new ArrayList<Playlist>();
         
         // Everything below sits in one try, so any parse, cast or lookup error ends processing
         // and is only printed.
         try{
         
         //Parse JSON
         Object obj=JSONValue.parse(result);
         JSONObject resultObject = (JSONObject)obj;
         String user_score = resultObject.get("score").toString();
         String user_coins = resultObject.get("coins").toString();
         String correct_count = resultObject.get("correct_count").toString();
         String win_count = resultObject.get("win_count").toString();
         String fbshare_count = resultObject.get("fbshare_count").toString();
         String playlist_count = resultObject.get("playlist_count").toString();
         String profile_image_id = resultObject.get("profile_image_id").toString();
         String referral_code = resultObject.get("referral_code").toString();
        
         // The playlist data is turned into text here and parsed again below, so it can arrive
         // either as a nested JSON array or as a JSON-encoded string.
         String response = resultObject.get("response").toString();
         
         // All keys are fetched before any write, so a missing key leaves app unchanged. A
         // non-numeric value still stops partway: a bad fbshare_count, for example, leaves coins,
         // correct_count, win_count and playlist_count already set.
         app.setCoins( Integer.parseInt(user_coins) );
         app.setCorrect_count( Integer.parseInt(correct_count) );
         app.setWin_count( Integer.parseInt(win_count) );
         app.setPlaylist_count( Integer.parseInt(playlist_count) );
         app.setFbshare_count( Integer.parseInt(fbshare_count) );
         app.setProfileAvatar( Integer.parseInt(profile_image_id) );
         app.setReferral_code(referral_code);
         
         if(profileImg != null){
             // profile_image_id indexes Constants.avatars directly, so "2" shows avatars[2]; an
             // out-of-range value throws and skips the playlist update.
             profileImg.setImageResource(Constants.avatars[Integer.parseInt(profile_image_id)]);
         }
      
         //Parse the playlist array
         obj = JSONValue.parse(response);
         JSONArray resultParsed = (JSONArray)obj;
      
         // An empty list returns before setPlayList, so the store keeps whatever playlists it
         // already held.
         if (resultParsed.size() == 0){
             return;
             }

         for( int i = 0; i < resultParsed.size(); i++ ){
             
             JSONObject resultItem = (JSONObject)resultParsed.get(i);

             
             int playlist_id = Integer.parseInt ( resultItem.get("playlist_id").toString() ); 
             String name = resultItem.get("name").toString();
             String artist = resultItem.get("artist").toString();
             int type = Integer.parseInt( resultItem.get("type").toString() ); 
             int level = Integer.parseInt( resultItem.get("level").toString() ); 
             // This is the playlist's own coins value, separate from the user's coins read above.
             int coins = Integer.parseInt( resultItem.get("coins").toString() );
             int purchased = Integer.parseInt( resultItem.get("purchased").toString() );
             int status = Integer.parseInt( resultItem.get("status").toString() );
             
             Playlist playlist =   new Playlist( playlist_id, name, artist, type, level, coins , purchased, status );
             
             playlist_list.add(playlist);
             

         }//End Of For Loop

     
         
         // Reached only once every item has parsed; one bad item discards the whole list and
         // leaves the store untouched.
         db.setPlayList(playlist_list);

        
         }catch(Exception e){
             e.printStackTrace();
         }
		
		
    }


}
