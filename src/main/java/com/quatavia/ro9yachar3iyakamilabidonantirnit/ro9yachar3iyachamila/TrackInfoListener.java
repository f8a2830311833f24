package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/** Told, on the main thread, of the song info of a cached track; null where its file has no tags. */
public interface TrackInfoListener {
	void onInfoLoaded(SongInfo songInfo);
}
