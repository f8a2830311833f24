/*
 * Starts downloads through AudioCacheService against a local HTTP server and checks the files,
 * statuses, broadcasts and download notification that result. Before each test the server starts
 * on a free port and the service switches to downloads.cache; each test then waits with runUntil
 * for the broadcast or status that ends the work. The server counts every request, so a test can
 * show a cached file is not fetched again.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.AudioCacheServiceTest.PREFIX;
import static com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Services.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads as AudioCacheService starts them, from the test's own server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String FROM_URI=PREFIX+"extra.FROM_URI";

	private final Application app=RuntimeEnvironment.getApplication();
	private final Services android=new Services();
	private final List<Intent> received=android.listen(PREFIX+"AudioCache.broadcast.",
			"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED");
	private final AtomicInteger requests=new AtomicInteger();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; url reads it back from the server's address.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			requests.incrementAndGet();
			String path=exchange.getRequestURI().getPath();
			// Paths starting with /slow send their body 100 times, 50 ms apart, about 5 seconds in
			// all, so a download can be cancelled while it runs; a length of 0 makes the response
			// chunked.
			boolean slow=path.startsWith("/slow");
			// A .html path is served as text/html and a /missing path gets 404, the two cases the
			// error test expects to fail.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : body(path).length);
			try (OutputStream out=exchange.getResponseBody()) {
				for (int i=0; i<(slow ? 100 : 1); i++) {
					out.write(body(path));
					out.flush();
					if (slow) {
						Thread.sleep(50);
					}
				}
			}
			catch (Exception e) {
				// the downloader hung up
			}
		});
		server.start();
		service=android.get(AudioCacheService.class);
		service.switchCurrentFile("downloads.cache");
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	@Test
	public void twoDownloadsLandInTheCacheAndEndTheForeground() throws Exception {
		// Registered after the service's receiver, so it sees the notification each PROGRESS left.
		final List<Notification> progress=new ArrayList<Notification>();
		IntentFilter filter=new IntentFilter(PREFIX+"FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(downloadNotification());
			}
		}, filter);
		// One download comes by the DOWNLOAD action with FROM_URI and one by a direct call, and
		// SAVED is awaited last. Each file then holds its body, lies in the cache directory, has
		// the path sent in TO_PATH, and went QUEUED, DOWNLOADING, DOWNLOADED.
		app.startService(new Intent(PREFIX+"AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(FROM_URI, url("/one.mp3")));
		service.download(url("/two.mp3"));
		android.runUntil(() -> find(received, "SAVED", null, null)!=null);

		for (String path : new String[] { "/one.mp3", "/two.mp3" }) {
			String key=url(path);
			assertArrayEquals(body(path), Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
			assertEquals(new File(service.getCacheDirectory()).getPath(), new File(service.getFilePath(key)).getParent());
			assertEquals(service.getFilePath(key), find(received, "DOWNLOADED", FROM_URI, key).getStringExtra(PREFIX+"extra.TO_PATH"));
			assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(key).toString());
		}
		// The first PROGRESS left the notification at the full length of /one.mp3: "audio of
		// /one.mp3" is 17 bytes.
		assertEquals(body("/one.mp3").length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(shadowOf(service).isForegroundStopped());
		AudioCacheMap saved=new AudioCacheMap(1, null);
		saved.read(app.getFileStreamPath("downloads.cache"));
		assertTrue(saved.isCached(url("/one.mp3")) && saved.isCached(url("/two.mp3")));
	}

	@Test
	public void aCachedTrackIsNotFetchedAgainAndAutoplayIsSent() throws Exception {
		PendingIntent autoplay=PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.requestDownload(url("/one.mp3"), false, true, autoplay);
		android.runUntil(() -> find(received, "DOWNLOADED", null, null)!=null);
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		android.runUntil(() -> shadowOf(service).isForegroundStopped());

		assertTrue(service.requestDownload(url("/one.mp3"), false, false, null));
		android.runUntil(() -> find(received, "ALREADY_IN_CACHE", FROM_URI, url("/one.mp3"))!=null);
		// One request in all, made by the first download.
		assertEquals(1, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(downloadNotification());
	}

	@Test
	public void htmlOrAMissingPageIsAnErrorAndLeavesNoFile() throws Exception {
		for (String path : new String[] { "/page.html", "/missing.mp3" }) {
			// Cleared each time so find sees only the ERROR of this path.
			received.clear();
			service.download(url(path));
			android.runUntil(() -> find(received, "ERROR", null, null)!=null);
			assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
			assertFalse(new File(service.getFilePath(url(path))).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String key=url("/slow.mp3");
		service.download(key);
		android.runUntil(() -> service.getItem(key).status==CacheItem.Status.DOWNLOADING);
		service.cancelDownload(key);
		android.runUntil(() -> service.getItem(key).status==CacheItem.Status.CANCELLED);
		android.runUntil(() -> shadowOf(service).isForegroundStopped());
		assertFalse(new File(service.getFilePath(key)).exists());
	}

	/**
	 * The notification posted under R.id.audio_download_notification, or null when none is shown.
	 */
	private Notification downloadNotification() {
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
	}

	private String url(String path) {
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	private static byte[] body(String path) {
		return ("audio of "+path).getBytes();
	}

	/**
	 * The STATUS_CHANGE statuses of one key in the order received, e.g. [QUEUED, DOWNLOADING,
	 * DOWNLOADED].
	 */
	private List<String> statuses(String key) {
		List<String> statuses=new ArrayList<String>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith(".STATUS_CHANGE") && key.equals(intent.getStringExtra(PREFIX+"extra.FILE"))) {
				statuses.add(intent.getStringExtra(PREFIX+"extra.STATUS"));
			}
		}
		return statuses;
	}
}
