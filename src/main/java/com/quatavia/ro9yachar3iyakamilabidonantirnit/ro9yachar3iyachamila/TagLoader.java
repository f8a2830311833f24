package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of an audio file with MediaMetadataRetriever on a thread of its own and tells the
 * listener on the main thread.
 */
public class TagLoader {
	public interface Listener {
		void onTagLoadSuccess(TrackTag tag);

		void onTagLoadError(String message, int code);
	}

	/** There is no file at the path. */
	public static final int ERROR_NO_FILE=-1;
	/** The file holds none of the tags read. */
	public static final int ERROR_NO_TAGS=-2;
	/** The file can't be read as audio. */
	public static final int ERROR_UNREADABLE=-3;

	private final String path;

	public TagLoader(String path) {
		this.path=path;
	}

	public void load(final Listener listener) {
		final Handler mainHandler=new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TrackTag tag=new TrackTag();
				String error=null;
				int code=0;
				if (path==null || !new File(path).isFile()) {
					error="No file at "+path;
					code=ERROR_NO_FILE;
				}
				else {
					MediaMetadataRetriever retriever=new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						tag.title=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						tag.artist=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						tag.album=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						tag.genre=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
						if (tag.title==null && tag.artist==null && tag.album==null && tag.genre==null) {
							error="No tags in "+path;
							code=ERROR_NO_TAGS;
						}
					}
					catch (RuntimeException e) {
						error="Unable to read "+path+": "+e.getMessage();
						code=ERROR_UNREADABLE;
					}
					finally {
						try {
							retriever.release();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				final String message=error;
				final int errorCode=code;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (message==null) {
							listener.onTagLoadSuccess(tag);
						}
						else {
							listener.onTagLoadError(message, errorCode);
						}
					}
				});
			}
		}, "TagLoader").start();
	}
}
