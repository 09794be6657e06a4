/*
 * Shows a swipeable tutorial of seven pages in a ViewPager, each page a TutorialSlidePageFragment
 * built from a layout chosen by its position. The last page, index 6, carries no content of its
 * own: once the user swipes onto it, the page listener opens SelectGameModeActivity and finishes
 * this activity.
 */
package com.rendavio.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.rendavio.R;
import com.zenvovio.analytics.LaserAnalytics;

public class TutorialActivity extends FragmentActivity {
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	
	/**
	 * Must match the page constants, which cover positions 0 through 6.
	 */
	private static final int NUM_PAGES = 7;
	private static final int PAGE_HOW_TO_PLAY = 0;
	private static final int PAGE_TO_WIN = 1;
	private static final int PAGE_COLLECT_COINS = 2;
	private static final int PAGE_SOLO_PLAY = 3;
	private static final int PAGE_FACEBOOK = 4;
	private static final int PAGE_END = 5;
	/**
	 * PAGE_END and PAGE_CLOSE use the same start-game layout, so reaching the close page looks
	 * like the previous one just before the screen changes.
	 */
	private static final int PAGE_CLOSE = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_tutorial_screen_slide);
		
		getActionBar().hide();
		
		LaserAnalytics.getInstance().activityStart(this, "YOUR_ANALYTICS_APP_ID");
        LaserAnalytics.getInstance().track("activity", "TutorialActivity");
		
		mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);	
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		// Fires when the user settles on index 6; finish removes the tutorial so Back from
        		// the game mode screen does not return to it.
        		if (position == PAGE_CLOSE) {
        			// Go to other activity if you have passed the last slide
        			Intent intent = new Intent(getApplicationContext(), SelectGameModeActivity.class);
        			startActivity(intent);
        			finish();
        		}
        	}
        });
		
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object o) {
		}

		@Override
        public Fragment getItem(int position) {
			// Logs each position the pager asks to build, including the close page it builds in
			// advance.
			Log.e("DevUser", "Position: " + position);
            TutorialSlidePageFragment mFragment;
            switch (position) {
	            case PAGE_HOW_TO_PLAY:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_how_to_play);
	                break;
	            case PAGE_TO_WIN:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_to_win);
	            	break;
	            case PAGE_COLLECT_COINS:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_collect_coins);
	                break;
	            case PAGE_SOLO_PLAY:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_solo_play);
		            break;
	            case PAGE_FACEBOOK:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_facebook);
	            	break;
	            case PAGE_END:
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_start_game);
	            	break;
	            case PAGE_CLOSE:
	            	// The pager builds this page ahead of time; onPageSelected leaves once the user reaches it
	            	mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_start_game);
	            	break;
	            // Any position outside 0 to 6 falls back to the how-to-play layout.
	            default:
		            mFragment = TutorialSlidePageFragment.create(R.layout.tutorial_page_how_to_play);
		            break;
            }
            return mFragment;
		}
	}
	
}
