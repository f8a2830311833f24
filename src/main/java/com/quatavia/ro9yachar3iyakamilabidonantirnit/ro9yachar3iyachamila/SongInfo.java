package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/** What the track info dialog shows of a cached song beside its title and description. */
public class SongInfo {
	public final String artist;
	public final String album;
	public final String genre;

	public SongInfo(String artist, String album, String genre) {
		this.artist=artist;
		this.album=album;
		this.genre=genre;
	}
}
