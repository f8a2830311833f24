package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

/**
 * Foreground IntentService for a download that finished against a cache file other than the
 * current one. SET_DOWNLOADED marks KEY cached and DOWNLOADED, with PATH's file name, in the cache
 * file AUDIO_CACHE_FILENAME (its registered map, else the file) and saves that file. It broadcasts
 * SAVED or ERROR, or CANCELLED where the service was stopped first, with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	static final String ACTION_SET_DOWNLOADED=PREFIX+"AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST=PREFIX+"AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename=intent.getStringExtra(PREFIX+"extra.AUDIO_CACHE_FILENAME");
		String key=intent.getStringExtra(PREFIX+"extra.KEY");
		String path=intent.getStringExtra(PREFIX+"extra.PATH");
		String result;
		try {
			File file=getFileStreamPath(filename);
			AudioCacheMap cache=AudioCacheService.getCache(filename);
			if (cache==null) {
				cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (file.exists()) {
					cache.read(file);
				}
			}
			cache.setFileName(key, AudioCacheService.getFileNameFromPath(path));
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(file);
			result=cancelled ? "CANCELLED" : "SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
			result="ERROR";
		}
		broadcast(new Intent(BROADCAST+result)
				.putExtra(PREFIX+"extra.KEY", key)
				.putExtra(PREFIX+"extra.PATH", path)
				.putExtra(PREFIX+"extra.AUTOPLAY", intent.getBooleanExtra(PREFIX+"extra.AUTOPLAY", false))
				.putExtra(PREFIX+"extra.AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(PREFIX+"extra.AUTOPLAY_INTENT")));
	}
}
