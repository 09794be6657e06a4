/*
 * Holds one player's profile and standing as plain mutable values: id, name, total score, win
 * count, avatar id, tag and leaderboard position.
 */
package com.rendavio.models;

public class User{

	private int user_id;
	private String username;
	private int score;
	private int win_count;
	private int profile_image_id;
	private String profile_tag;
	/**
	 * Filled in apart from construction, only through its setter.
	 */
	private int leaderboard_position;

	
	/**
	 * Sets every field except leaderboard_position, which keeps the int default of 0 until
	 * setLeaderboard_position is called, so a fresh User looks the same as one ranked at position
	 * 0.
	 */
	public User(int user_id, String username, int score, int win_count, int profile_image_id, String profile_tag) {
		this.user_id = user_id;
		this.username = username;
		this.score = score;
		this.win_count = win_count;
		this.profile_image_id = profile_image_id;
		this.profile_tag = profile_tag;

	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public int getWin_count() {
		return win_count;
	}

	public void setWin_count(int win_count) {
		this.win_count = win_count;
	}

	public int getProfile_image_id() {
		return profile_image_id;
	}

	public void setProfile_image_id(int profile_image_id) {
		this.profile_image_id = profile_image_id;
	}

	public String getProfile_tag() {
		return profile_tag;
	}

	public void setProfile_tag(String profile_tag) {
		this.profile_tag = profile_tag;
	}

	public int getLeaderboard_position() {
		return leaderboard_position;
	}

	public void setLeaderboard_position(int leaderboard_position) {
		this.leaderboard_position = leaderboard_position;
	}
}
