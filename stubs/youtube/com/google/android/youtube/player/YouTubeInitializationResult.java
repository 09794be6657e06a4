// Stand-in for the YouTube Android player API, which no package registry serves: written from the
// app's callers only. Why a player could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	INVALID_DEVELOPER_KEY
}
