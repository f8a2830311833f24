package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/** The tags of an audio file; a field is null where the file holds no such tag. */
public class TrackTag {
	public String title;
	public String artist;
	public String album;
	public String genre;
}
