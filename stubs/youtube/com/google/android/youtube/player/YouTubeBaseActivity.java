// Stand-in for the YouTube Android player API, which no package registry serves: written from the
// app's callers only. The activity a YouTubePlayerView lives in; nothing more is needed here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
