/*
 * Carries one match between a player and an opponent as plain mutable values: the playlist being
 * played and its type, each side's id, name, score and avatar id, the current turn, and the
 * playlist items kept as one string. The constructor routes every argument through its setter, so
 * a check later added to a setter also applies on construction; as written nothing is validated or
 * defaulted.
 */
package com.rendavio.models;

public class Game{

	private int playlist_id;
	private int game_id;
	private int opponent_id;
	private String opponent_name;
	private int opponent_score;
	private int player_id;
	private String player_name;
	private int player_score;
	private int playlist_type;
	/**
	 * Stored exactly as passed; which side a given value stands for is not decided in this class.
	 */
	private int turn;
	/**
	 * The items arrive as one string rather than a list; nothing here parses it, so its format is
	 * whatever the caller supplies.
	 */
	private String playlist_item_list;
	private int player_profile_image_id;
	private int opponent_profile_image_id;
	
	/**
	 * Arguments come in a different order from the fields: gameId before playlistId, and each
	 * profile image id sits between that side's id and name. Positional callers must follow this
	 * parameter list, since swapping two int arguments compiles without complaint.
	 */
	public Game(int gameId, int playlistId, int playerId, int playerProfileId, String playerName, int playerScore,
			int opponentId, int opponentProfileId, String opponentName, int opponentScore, 
			int playlistType, int currentTurn, String playlistItemList
			) {

		this.setGame_id(gameId);
		this.setPlaylist_id(playlistId);
		this.setPlayer_id(playerId);
		this.setPlayer_profile_image_id(playerProfileId);
		this.setPlayer_name(playerName);
		this.setPlayer_score(playerScore);
		this.setOpponent_id(opponentId);
		this.setOpponent_profile_image_id(opponentProfileId);
		this.setOpponent_name(opponentName);
		this.setOpponent_score(opponentScore);
		this.setPlaylist_type(playlistType);
		this.setTurn(currentTurn);
		this.setPlaylist_item_list(playlistItemList);
	}

	public int getPlaylist_id() {
		return playlist_id;
	}

	public void setPlaylist_id(int playlist_id) {
		this.playlist_id = playlist_id;
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public int getOpponent_id() {
		return opponent_id;
	}

	public void setOpponent_id(int opponent_id) {
		this.opponent_id = opponent_id;
	}

	public String getOpponent_name() {
		return opponent_name;
	}

	public void setOpponent_name(String opponent_name) {
		this.opponent_name = opponent_name;
	}

	public int getOpponent_score() {
		return opponent_score;
	}

	public void setOpponent_score(int opponent_score) {
		this.opponent_score = opponent_score;
	}

	public int getPlaylist_type() {
		return playlist_type;
	}

	public void setPlaylist_type(int playlist_type) {
		this.playlist_type = playlist_type;
	}

	public int getTurn() {
		return turn;
	}

	public void setTurn(int turn) {
		this.turn = turn;
	}

	public int getPlayer_id() {
		return player_id;
	}

	public void setPlayer_id(int player_id) {
		this.player_id = player_id;
	}

	public String getPlayer_name() {
		return player_name;
	}

	public void setPlayer_name(String player_name) {
		this.player_name = player_name;
	}

	public int getPlayer_score() {
		return player_score;
	}

	public void setPlayer_score(int player_score) {
		this.player_score = player_score;
	}

	public String getPlaylist_item_list() {
		return playlist_item_list;
	}

	public void setPlaylist_item_list(String playlist_item_list) {
		this.playlist_item_list = playlist_item_list;
	}

	public int getPlayer_profile_image_id() {
		return player_profile_image_id;
	}

	public void setPlayer_profile_image_id(int player_profile_image_id) {
		this.player_profile_image_id = player_profile_image_id;
	}

	public int getOpponent_profile_image_id() {
		return opponent_profile_image_id;
	}

	public void setOpponent_profile_image_id(int opponent_profile_image_id) {
		this.opponent_profile_image_id = opponent_profile_image_id;
	}
}
