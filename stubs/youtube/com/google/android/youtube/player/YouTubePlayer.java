// Stand-in for the YouTube Android player API, which no package registry serves: written from the
// app's callers only. A player that is handed to OnInitializedListener once its view is ready.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	// What a player is initialized from (YouTubePlayerView).
	public interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	public enum PlayerStyle {
		CHROMELESS
	}

	public enum ErrorReason {
		UNEXPECTED_SERVICE_DISCONNECTION
	}

	public interface PlayerStateChangeListener {
		void onLoading();
		void onLoaded(String videoId);
		void onVideoStarted();
	}

	public interface PlaybackEventListener {
		void onPlaying();
	}

	void loadVideo(String videoId);

	void play();

	void setPlayerStyle(PlayerStyle style);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	int getCurrentTimeMillis();

	int getDurationMillis();
}
