/*
 * One page of the tutorial. create stores a layout resource id in the fragment's arguments, and
 * onCreateView inflates that layout. Keeping the id in the arguments lets the system rebuild the
 * page after it is recreated.
 */
package com.rendavio.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tutorial: shows the layout it was created with.
 */
public class TutorialSlidePageFragment extends Fragment {
	private static final String ARG_LAYOUT = "layout";

	public static TutorialSlidePageFragment create(int layoutResId) {
		TutorialSlidePageFragment fragment = new TutorialSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT, layoutResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
	}
}
