package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache registered under FILENAME
 * (AudioCacheService.getCache) to that file in the app's private files. It broadcasts SAVED or
 * ERROR, or CANCELLED where the service was stopped first, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.";
	static final String EXTRA_FILENAME=PREFIX+"extra.FILENAME";
	private static final String BROADCAST=PREFIX+"AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the cache's foreground services show while they write. */
	static void startForeground(Service service) {
		Notification notification=new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled=true;
		super.onDestroy();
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
		Intent broadcast=new Intent(BROADCAST+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
