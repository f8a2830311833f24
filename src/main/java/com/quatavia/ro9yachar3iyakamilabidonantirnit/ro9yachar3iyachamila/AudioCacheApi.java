/*
 * Declares the audio cache operations, keyed by a track's URI: choosing the current cache file,
 * looking up files and items, setting an item's state, and starting, cancelling or deleting
 * downloads. The main screen gets it from the service binder and calls switchCurrentFile as soon
 * as it connects.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.PendingIntent;

/** What AudioCacheService offers the components that bind to it. */
public interface AudioCacheApi {
	void requestMergeAndDelete(String filename);
	void switchCurrentFile(String filename);
	String getCacheDirectory();
	String getFileUri(String key);
	String getFilePath(String key);
	boolean isCached(String key);
	boolean containsItem(String key);
	CacheItem getItem(String key);
	boolean deleteCache(String fromUri);
	boolean download(String uri);
	boolean requestDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String URL);
	void setItemLocked(String key, boolean isLocked);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemProgress(String key, int progress);
	void setItemProgressStatus(String key, int progress, CacheItem.Status status);
}
