package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME from the app's private files and registers its
 * map with AudioCacheService.registerCache. It broadcasts LOADED, FILE_NOT_FOUND or ERROR, or
 * CANCELLED where the service was stopped first, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	private static final String BROADCAST=PREFIX+"AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE=PREFIX+"extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename=intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cache.read(getFileStreamPath(filename));
			if (cancelled) {
				result="CANCELLED";
			}
			else {
				AudioCacheService.registerCache(filename, cache);
				result="LOADED";
			}
		}
		catch (FileNotFoundException e) {
			result="FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			result="ERROR";
		}
		broadcast(new Intent(BROADCAST+result)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
