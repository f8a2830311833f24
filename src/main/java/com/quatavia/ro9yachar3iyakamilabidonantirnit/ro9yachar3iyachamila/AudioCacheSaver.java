package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Intent;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache registered under FILENAME
 * (AudioCacheService.getCache) to that file in the app's private files. It broadcasts SAVED or
 * ERROR, or CANCELLED where the service was stopped first, with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
	private static final String BROADCAST=PREFIX+"AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename=intent.getStringExtra(EXTRA_FILENAME);
		String result;
		AudioCacheMap cache=AudioCacheService.getCache(filename);
		try {
			if (cache==null) {
				throw new IOException("no cache registered as "+filename);
			}
			cache.write(getFileStreamPath(filename));
			result=cancelled ? "CANCELLED" : "SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
			result="ERROR";
		}
		broadcast(new Intent(BROADCAST+result).putExtra(EXTRA_FILENAME, filename));
	}
}
