/*
 * Drives the launcher activity Audioplayer_1606406933_21a0f64774 under Robolectric and checks the
 * track list it shows. Services delivers the service intents the activity starts and hands
 * AudioCacheService's binder to its binding. Each test begins from the reset in freshProcess,
 * writes any playlist or cache files into the app's file storage before calling start(), and then
 * polls with runUntil until the views, files or dialogs reach the expected state. A local
 * HttpServer serves the bytes of the track that gets downloaded.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** The launcher activity as Robolectric starts it, with the services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app=RuntimeEnvironment.getApplication();
	private final Services android=new Services();
	/**
	 * An AudioCacheMap built only to read getDirectory(); cached files and retriever metadata are
	 * placed under this path so they sit where the activity looks for them.
	 */
	private final String cacheDirectory=new AudioCacheMap(0, null).getDirectory();
	private Audioplayer_1606406933_21a0f64774 activity;
	private RecyclerView tracks;

	@Before
	public void freshProcess() {
		// The shared playlist and the registered cache are static, so they are cleared so that
		// each test starts as a new process would. AudioCacheService is then bound before any
		// activity starts, so the activity's bindService receives a binder.
		Audioplayer_1606406933_21a0f64774_PlaylistManager.setSharedPlaylist(null);
		AudioCacheService.registerCache(Audioplayer_1606406933_21a0f64774.AUDIO_CACHE_FILENAME, null);
		android.bind(AudioCacheService.class);
	}

	@Test
	public void startShowsThePlaylistExpandedOnceThenLoaded() throws Exception {
		// Registered before start() so that broadcasts sent during startup are captured.
		List<Intent> playlist=android.listen(PlaylistManagerTest.PACKAGE+"Audioplayer_1606406933_21a0f64774.PlaylistManager.broadcast.",
				"PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
		ActivityController<Audioplayer_1606406933_21a0f64774> first=start();
		// The first launch has no saved playlist, so the wait also covers the file that the
		// expansion writes; otherwise the second launch could find nothing to load.
		android.runUntil(() -> tracks.getChildCount()==3 && app.getFileStreamPath(Audioplayer_1606406933_21a0f64774.PLAYLIST_FILENAME).exists());
		assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals("Track two", text(tracks.getChildAt(1), R.id.title));
		assertEquals("The second track", text(tracks.getChildAt(1), R.id.description));
		assertNotNull(find(playlist, "PLAYLIST_EXPANDED", null, null));
		first.pause().stop().destroy();

		// Clearing the broadcasts and the static playlist makes the second start read the file
		// from disk: LOADED arrives and EXPANDED does not.
		playlist.clear();
		Audioplayer_1606406933_21a0f64774_PlaylistManager.setSharedPlaylist(null);
		start();
		android.runUntil(() -> tracks.getChildCount()==3);
		assertNotNull(find(playlist, "PLAYLIST_LOADED", null, null));
		assertNull(find(playlist, "PLAYLIST_EXPANDED", null, null));
	}

	@Test
	public void aTappedTrackIsDownloadedAndItsRowShowsTheTagsArtist() throws Exception {
		// Port 0 lets the system pick a free port. The handler declares a 5-byte body, which
		// matches "audio".
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out=exchange.getResponseBody()) {
				out.write("audio".getBytes());
			}
		});
		server.start();
		savePlaylist("http://127.0.0.1:"+server.getAddress().getPort()+"/one.mp3");
		// Metadata is keyed by the path the download is expected to land on: the URL's last
		// segment under cacheDirectory. It is registered before start so that it is present when
		// the tag is read.
		ShadowMediaMetadataRetriever.addMetadata(new File(cacheDirectory, "one.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		start();
		// The click relies on the activity's audioCache, so the wait covers both the row and the
		// cache.
		android.runUntil(() -> tracks.getChildCount()==1 && activity.audioCache!=null);

		tracks.getChildAt(0).performClick();
		// The artist view fills in only after the download and tag read, so the test polls for it
		// rather than checking once.
		android.runUntil(() -> "The Artist".equals(text(tracks.getChildAt(0), R.id.artist)));
		assertEquals("The Artist", activity.items.get(0).tag.artist);
		server.stop(0);
	}

	@Test
	public void longPressShowsTheInfoOfEachTrackAskedFor() throws Exception {
		// There are three rows: one cached with tags, one never cached, and one cached whose file
		// the retriever rejects.
		savePlaylist("https://audio.example.com/tagged.mp3", "https://audio.example.com/new.mp3", "https://audio.example.com/broken.mp3");
		AudioCacheMap cache=new AudioCacheMap(2, null);
		// For each of the two cached tracks, this records the file name and cached flag in the map
		// and creates an empty file, so the activity finds both entry and file.
		for (String name : new String[] { "tagged.mp3", "broken.mp3" }) {
			cache.setFileName("https://audio.example.com/"+name, name);
			cache.setCached("https://audio.example.com/"+name, true);
			new File(cacheDirectory).mkdirs();
			new File(cacheDirectory, name).createNewFile();
		}
		// Written to AUDIO_CACHE_FILENAME before start so the activity reads these entries at
		// launch.
		cache.write(app.getFileStreamPath(Audioplayer_1606406933_21a0f64774.AUDIO_CACHE_FILENAME));
		String tagged=new File(cacheDirectory, "tagged.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");
		// Setting this file as the data source throws, which drives the third row to the toast
		// path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(cacheDirectory, "broken.mp3").getPath()), new IllegalArgumentException("not audio"));
		start();
		android.runUntil(() -> tracks.getChildCount()==3 && activity.audioCache!=null && activity.audioCache.isCached("https://audio.example.com/tagged.mp3"));

		// A cached track first shows the ProgressDialog with id 3. Once the tags are read, that
		// dialog is removed and info dialog 2 shows title, artist, album, genre and description.
		tracks.getChildAt(0).performLongClick();
		assertTrue(dialog(3) instanceof ProgressDialog && dialog(3).isShowing());
		android.runUntil(() -> dialog(3)==null);
		assertEquals("title 0 | An Artist | An Album | A Genre | description 0", shown(dialog(2)));
		dialog(2).dismiss();

		// An uncached track skips the progress dialog and shows dialog 2 at once, with the three
		// tag fields empty.
		tracks.getChildAt(1).performLongClick();
		assertNull(dialog(3));
		assertTrue(dialog(2).isShowing());
		assertEquals("title 1 |  |  |  | description 1", shown(dialog(2)));
		dialog(2).dismiss();

		// The failing read leaves no progress dialog and shows a toast instead of dialog 2, which
		// stays dismissed from the previous step.
		tracks.getChildAt(2).performLongClick();
		android.runUntil(() -> ShadowToast.getTextOfLatestToast()!=null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(3));
		assertFalse(dialog(2).isShowing());
	}

	/** The activity's managed dialog; Robolectric's removeDialog drops it without dismissing it. */
	private Dialog dialog(int id) {
		return shadowOf(activity).getDialogById(id);
	}

	private ActivityController<Audioplayer_1606406933_21a0f64774> start() {
		// setup() runs create, start and resume. The activity and its list are kept so the helpers
		// and later asserts refer to the newest launch.
		ActivityController<Audioplayer_1606406933_21a0f64774> controller=Robolectric.buildActivity(Audioplayer_1606406933_21a0f64774.class).setup();
		activity=controller.get();
		tracks=activity.findViewById(R.id.tracks);
		return controller;
	}

	/**
	 * Writes a playlist with id "test" to PLAYLIST_FILENAME; row i gets "title i" and "description
	 * i", so two files give "title 0" and "title 1".
	 */
	private void savePlaylist(String... files) throws Exception {
		Playlist playlist=new Playlist();
		playlist.id="test";
		playlist.files=files;
		playlist.titles=new String[files.length];
		playlist.descriptions=new String[files.length];
		for (int i=0; i<files.length; i++) {
			playlist.titles[i]="title "+i;
			playlist.descriptions[i]="description "+i;
		}
		new Playlist.PlaylistLoader(playlist).write(app, Audioplayer_1606406933_21a0f64774.PLAYLIST_FILENAME);
	}

	private static String text(android.view.View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the five info fields with " | "; an empty field leaves two spaces, as in "title 1 |  |
	 * |  | description 1".
	 */
	private static String shown(Dialog info) {
		return text(info.getWindow().getDecorView(), R.id.info_title)+" | "+text(info.getWindow().getDecorView(), R.id.info_artist)
				+" | "+text(info.getWindow().getDecorView(), R.id.info_album)+" | "+text(info.getWindow().getDecorView(), R.id.info_genre)
				+" | "+text(info.getWindow().getDecorView(), R.id.info_description);
	}
}
