/*
 * Robolectric tests that drive AudioCacheService by intents, through its binder and by direct
 * calls, then check its items, cache files and local broadcasts. Each test picks a cache file with
 * switchCurrentFile and waits with runUntil for a broadcast or state that marks the end of
 * asynchronous work. find matches a received broadcast by action name and by one extra.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Services.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by every action and extra name these tests build; FileDownloaderTest
	 * imports it too.
	 */
	static final String PREFIX="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.";
	static final String FILENAME=PREFIX+"extra.FILENAME";
	private static final String A="https://audio.example.com/a.mp3";
	private static final String B="https://audio.example.com/b.mp3";

	private final Application app=RuntimeEnvironment.getApplication();
	private final Services android=new Services();
	private final List<Intent> received=android.listen(PREFIX+"AudioCache.broadcast.",
			"SAVED", "LOADED", "STATUS_CHANGE", "DELETED", "DOWNLOADED");

	@Test
	public void savedCacheFileIsLoadedByANewServiceInstance() throws Exception {
		AudioCacheService service=android.get(AudioCacheService.class);
		service.switchCurrentFile("saved.cache");
		service.setItemLocked(A, true);
		service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
		app.startService(new Intent(PREFIX+"AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		android.runUntil(() -> find(received, "SAVED", FILENAME, "saved.cache")!=null);
		assertTrue(app.getFileStreamPath("saved.cache").exists());

		android.stop(AudioCacheService.class);
		AudioCacheService.registerCache("saved.cache", null); // a new process has no registered caches
		AudioCacheService next=android.get(AudioCacheService.class);
		next.switchCurrentFile("saved.cache");
		android.runUntil(() -> next.isCached(A));
		assertNotNull(find(received, "LOADED", FILENAME, "saved.cache"));
		assertEquals(CacheItem.Status.DOWNLOADED, next.getItem(A).status);
	}

	@Test
	public void eachCacheFileKeepsItsOwnItemsAcrossSwitches() throws Exception {
		AudioCacheService service=android.get(AudioCacheService.class);
		service.switchCurrentFile("first.cache");
		service.setItemStatus(A, CacheItem.Status.QUEUED);
		service.switchCurrentFile("second.cache");
		service.setItemStatus(B, CacheItem.Status.QUEUED);
		assertFalse(service.containsItem(A));
		service.switchCurrentFile("first.cache");
		// The condition already holds, so the assertions follow one pass of the helper rather than
		// a wait.
		android.runUntil(() -> true);
		assertTrue(service.containsItem(A));
		assertFalse(service.containsItem(B));
	}

	@Test
	public void mergeAndDeleteTakesInTheOtherFileOnce() throws Exception {
		cacheFile("other.cache", B, "b.mp3");
		AudioCacheService service=android.get(AudioCacheService.class);
		service.switchCurrentFile("main.cache");
		service.setItemStatus(A, CacheItem.Status.READY);
		service.requestMergeAndDelete("other.cache");
		android.runUntil(() -> find(received, "LOADED", FILENAME, "other.cache")!=null && !app.getFileStreamPath("other.cache").exists());
		assertTrue(service.containsItem(A));
		assertTrue(service.isCached(B));

		// With other.cache gone, a second request starts no service, so the shadow application has
		// nothing queued.
		service.requestMergeAndDelete("other.cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void itemSettersAndGettersGoThroughTheCurrentMap() throws Exception {
		AudioCacheApi api=((LocalBinder<AudioCacheService>)android.get(AudioCacheService.class).onBind(null)).getService();
		api.switchCurrentFile("items.cache");
		api.setItemLocked(A, true);
		assertTrue(api.isCached(A));
		api.setItemStatus(A, CacheItem.Status.QUEUED);
		android.runUntil(() -> find(received, "STATUS_CHANGE", PREFIX+"extra.STATUS", "QUEUED")!=null);
		assertEquals(A, find(received, "STATUS_CHANGE", null, null).getStringExtra(PREFIX+"extra.FILE"));
		api.setItemProgress(A, 40);
		assertEquals(40, api.getItem(A).progress);
		api.setItemProgressStatus(A, 70, CacheItem.Status.DOWNLOADING);
		assertEquals(70, api.getItem(A).progress);
		assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(A).status);
		assertTrue(api.containsItem(A));
		assertFalse(api.containsItem(B));
		assertEquals("", api.getFilePath(B));
	}

	@Test
	public void deleteCacheRemovesACachedFileOnly() throws Exception {
		cacheFile("delete.cache", A, "a.mp3");
		AudioCacheService service=android.get(AudioCacheService.class);
		service.switchCurrentFile("delete.cache");
		android.runUntil(() -> find(received, "LOADED", FILENAME, "delete.cache")!=null);
		File file=new File(service.getCacheDirectory(), "a.mp3");
		assertEquals(file.getPath(), service.getFilePath(A));
		assertEquals("file://"+file.getPath(), service.getFileUri(A));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		assertTrue(service.download(A)); // already there: no download, so no foreground
		assertNull(shadowOf(service).getLastForegroundNotification());

		assertTrue(service.deleteCache(A));
		android.runUntil(() -> find(received, "DELETED", PREFIX+"extra.FROM_URI", A)!=null);
		assertFalse(file.exists());
		assertFalse(service.isCached(A));
		assertEquals(CacheItem.Status.READY, service.getItem(A).status);
		assertFalse(service.deleteCache(B));
	}

	@Test
	public void downloadOfAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
		AudioCacheService service=android.get(AudioCacheService.class);
		service.switchCurrentFile("earlier.cache");
		android.runUntil(() -> true);
		assertTrue(service.download(A));
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		String path=service.getFilePath(A);
		service.switchCurrentFile("later.cache");
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX+"FileDownloader.broadcast.DOWNLOADED")
				.putExtra(PREFIX+"extra.FROM_URI", A).putExtra(PREFIX+"extra.TO_PATH", path)
				.putExtra(PREFIX+"extra.AUDIO_CACHE_FILENAME", "earlier.cache"));
		android.runUntil(() -> find(received, "DOWNLOADED", PREFIX+"extra.FROM_URI", A)!=null);

		assertFalse(service.containsItem(A));
		AudioCacheMap saved=new AudioCacheMap(1, null);
		saved.read(app.getFileStreamPath("earlier.cache"));
		assertTrue(saved.isCached(A));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(A));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * Writes a one-item cache file in the app's private files, with key mapped to fileName and
	 * marked cached.
	 */
	private void cacheFile(String filename, String key, String fileName) throws Exception {
		AudioCacheMap cache=new AudioCacheMap(1, null);
		cache.setFileName(key, fileName);
		cache.setCached(key, true);
		cache.write(app.getFileStreamPath(filename));
	}
}
