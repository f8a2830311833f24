package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * One key of the audio cache: the name of its file in the cache folder, whether that file is
 * cached (kept), its download status and its progress.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName="";
	public boolean cached;
	public Status status=Status.READY;
	public int progress;

	/** A new item: no file, not cached, READY. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
