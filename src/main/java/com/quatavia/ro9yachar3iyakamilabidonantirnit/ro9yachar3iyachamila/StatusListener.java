package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/** Told of every status an AudioCacheMap sets on a key. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
