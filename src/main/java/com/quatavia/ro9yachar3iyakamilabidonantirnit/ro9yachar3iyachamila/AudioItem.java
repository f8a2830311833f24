package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/** One track of the main screen: its URI (the audio cache's key), title, description and tag. */
public class AudioItem {
	public final String url;
	public final String title;
	public final String description;
	/** The tag read from the cached file, once it is loaded. */
	public TrackTag tag;

	public AudioItem(String url, String title, String description) {
		this.url=url;
		this.title=title;
		this.description=description;
	}
}
