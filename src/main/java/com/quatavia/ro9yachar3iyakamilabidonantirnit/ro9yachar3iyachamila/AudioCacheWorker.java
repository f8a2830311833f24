package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache (saver, loader, updater): it knows when it was stopped
 * before its work was done, runs in the foreground where it is started as a foreground service,
 * and broadcasts its outcome locally.
 */
abstract class AudioCacheWorker extends IntentService {
	static final String PREFIX="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.";
	static final String EXTRA_FILENAME=PREFIX+"extra.FILENAME";

	/** Set once the service is stopped; work that ends after that reports CANCELLED. */
	volatile boolean cancelled;
	private final boolean foreground;

	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground=foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (foreground) {
			Notification notification=new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setOngoing(true)
					.build();
			startForeground(R.id.audio_cache_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled=true;
		super.onDestroy();
	}

	void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
