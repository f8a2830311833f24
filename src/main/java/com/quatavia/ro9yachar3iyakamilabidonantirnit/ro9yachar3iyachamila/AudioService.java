package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * What the playlist managers tell the audio service: the playlist that is now current. Playback
 * itself is not part of this app's code.
 */
public final class AudioService {
	static volatile Playlist currentPlaylist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		currentPlaylist=playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		currentPlaylist=playlist;
	}
}
