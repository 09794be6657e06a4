// Stand-in for the YouTube Android player API, which no package registry serves: written from the
// app's callers only. A plain view from the layout; no video is streamed here. initialize()
// answers later on the main looper (as the real service does), with a player that reports a
// loaded video as loading then loaded, and play() as started then playing; its times stay 0.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// An empty key fails; otherwise a new player is handed over once this call has returned.
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (developerKey == null || developerKey.length() == 0) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
				} else {
					listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
				}
			}
		});
	}

	private static class Player implements YouTubePlayer {
		private PlayerStateChangeListener state_listener;
		private PlaybackEventListener playback_listener;
		private String video_id;

		public void loadVideo(String videoId) {
			video_id = videoId;
			if (state_listener != null) {
				state_listener.onLoading();
				state_listener.onLoaded(videoId);
			}
		}

		public void play() {
			if (video_id == null) {
				return;
			}
			if (state_listener != null) {
				state_listener.onVideoStarted();
			}
			if (playback_listener != null) {
				playback_listener.onPlaying();
			}
		}

		// This view draws no controls, so every style looks the same.
		public void setPlayerStyle(PlayerStyle style) {
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			state_listener = listener;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playback_listener = listener;
		}

		public int getCurrentTimeMillis() {
			return 0;
		}

		public int getDurationMillis() {
			return 0;
		}
	}
}
