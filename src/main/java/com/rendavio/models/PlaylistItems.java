/*
 * Holds one entry of a playlist as plain values: its own id, the owning playlist's id, a video id,
 * the answer and the answer set as a single string. The constructor passes each argument through
 * its setter and checks none of them, so nulls and empty strings are kept as given.
 */
package com.rendavio.models;

public class PlaylistItems{

	private int playlist_item_id;
	private int playlist_id;
	private String video_id;
	private String answer;
	private String answer_set;
	
	public PlaylistItems(int id, int playlistId, String video_id, String answerString, String answerSet) {

		this.setPlaylist_item_id(id);
		this.setPlaylist_id(playlistId);
		this.setVideo_id(video_id);
		this.setAnswer(answerString);
		this.setAnswer_set(answerSet);
	}

	public int getPlaylist_id() {
		return playlist_id;
	}

	public void setPlaylist_id(int playlist_id) {
		this.playlist_id = playlist_id;
	}

	public String getVideo_id() {
		return video_id;
	}

	public void setVideo_id(String video_id) {
		this.video_id = video_id;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnswer_set() {
		return answer_set;
	}

	public void setAnswer_set(String answer_set) {
		this.answer_set = answer_set;
	}

	public int getPlaylist_item_id() {
		return playlist_item_id;
	}

	public void setPlaylist_item_id(int playlist_item_id) {
		this.playlist_item_id = playlist_item_id;
	}

}
