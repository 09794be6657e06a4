/*
 * Shows every drawable in Constants.avatars in a grid, one cell per array entry. A tap returns the
 * chosen index to the calling activity.
 */
package com.rendavio.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rendavio.Constants;
import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

/**
 * Shows the avatars; a pick returns RESULT_OK with its index as int extra "position".
 */
public class SelectAvatarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_select_avatar);
		getActionBar().hide();

		LaserAnalytics.getInstance().activityStart(this, "YOUR_LASER_ANALYTICS_KEY");
		LaserAnalytics.getInstance().track("activity", "SelectAvatarActivity");

		GridView gridview = (GridView) findViewById(R.id.avatar_grid);
		gridview.setAdapter(new BaseAdapter() {
			public int getCount() {
				return Constants.avatars.length;
			}

			public Object getItem(int position) {
				return Constants.avatars[position];
			}

			// The item id equals the position, which is also the array index.
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A new ImageView is made for every cell instead of reusing convertView.
				ImageView imageView = new ImageView(SelectAvatarActivity.this);
				imageView.setImageResource(Constants.avatars[position]);
				return imageView;
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LaserAnalytics.getInstance().track("click", "avatar " + position);
				Intent data = new Intent();
				// The position is the index into Constants.avatars. For example, 3 means
				// R.drawable.avatar_3.
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Plays the reverse of the opening animation when the screen leaves.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
}
