package com.rendavio;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The user's state shared by every screen. The username and whether the tutorial was shown are kept
 * in SharedPreferences; the rest is refreshed from the server.
 */
public class MyApplication extends Application {

	private static final String PREFS_NAME = "rendavio_user";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";

	private int user_id;
	private int score;
	private int coins;
	private int correct_count;
	private int win_count;
	private int playlist_count;
	private int fbshare_count;
	private int profile_avatar;
	private String referral_code = "";
	private String user_tagline = "";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	public String getUsername() {
		return getPrefs().getString(KEY_USERNAME, null);
	}

	public void setUsername(String username) {
		getPrefs().edit().putString(KEY_USERNAME, username).commit();
	}

	public boolean isTutorialShown() {
		return getPrefs().getBoolean(KEY_TUTORIAL_SHOWN, false);
	}

	public void setTutorialShown(boolean tutorial_shown) {
		getPrefs().edit().putBoolean(KEY_TUTORIAL_SHOWN, tutorial_shown).commit();
	}

	// No push service here, so there is no registration id.
	public String getRegId() {
		return "";
	}

	// The folder the game's videos and photos live in.
	public File getPATH() {
		return getExternalFilesDir(null);
	}

	// "default" unless a photo of the user is stored in getPATH().
	public String getProfileImg() {
		String username = getUsername();
		if (username != null && new File(getPATH(), username + ".jpg").exists()) {
			return username + ".jpg";
		}
		return "default";
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void setCorrect_count(int correct_count) {
		this.correct_count = correct_count;
	}

	public int getWin_count() {
		return win_count;
	}

	public void setWin_count(int win_count) {
		this.win_count = win_count;
	}

	public void setPlaylist_count(int playlist_count) {
		this.playlist_count = playlist_count;
	}

	public int getFbshare_count() {
		return fbshare_count;
	}

	public void setFbshare_count(int fbshare_count) {
		this.fbshare_count = fbshare_count;
	}

	public int getProfileAvatar() {
		return profile_avatar;
	}

	public void setProfileAvatar(int profile_avatar) {
		this.profile_avatar = profile_avatar;
	}

	public String getReferral_code() {
		return referral_code;
	}

	public void setReferral_code(String referral_code) {
		this.referral_code = referral_code;
	}

	public String getUser_tagline() {
		return user_tagline;
	}

	public void setUser_tagline(String user_tagline) {
		this.user_tagline = user_tagline;
	}
}
