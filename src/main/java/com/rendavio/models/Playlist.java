package com.rendavio.models;

/**
 * Playlist of the store: its name, artist, type (1 guess the artist, 2 guess the title), level, price
 * in coins, whether the user owns it, and its status (2 on sale).
 */
public class Playlist{

	private int id;
	private String name;
	private String artist;
	private int type;
	private int level;
	private int coins;
	private int purchased;
	private int status;

	public Playlist(int id, String name, String artist, int type, int level, int coins, int purchased, int status) {
		this.id = id;
		this.name = name;
		this.artist = artist;
		this.type = type;
		this.level = level;
		this.coins = coins;
		this.purchased = purchased;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getArtist() {
		return artist;
	}

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public int getCoins() {
		return coins;
	}

	public int getPurchased() {
		return purchased;
	}

	public int getStatus() {
		return status;
	}
}
