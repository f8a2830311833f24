/*
 * Runs the same checks against both playlist manager IntentServices, one parameter set each. Each
 * case builds action intents with prefix+"action."+name and extras prefixed EXTRA, starts them
 * through Services, and waits for the local broadcast whose action ends with the expected name.
 * The two managers expose their shared playlist, status and busy flag through differently named
 * static methods, so `fuller` picks which set the helpers call. Broadcasts are collected in
 * `received` from construction on; run clears that list only when it starts a new intent.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers, each started by intent as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so class and action names can be appended; MainActivityTest builds its
	 * broadcast prefix from it as well.
	 */
	static final String PACKAGE="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.";
	/**
	 * Unlike the action prefix, this does not include the manager's name, so both managers read
	 * the same extra keys.
	 */
	private static final String EXTRA=PACKAGE+"PlaylistManager.extra.";

	@Parameters(name="{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ "Audioplayer_1606406933_21a0f64774", Audioplayer_1606406933_21a0f64774_PlaylistManager.class },
				{ "Audioplayer_1606406931_21c0b06d26", Audioplayer_1606406931_21c0b06d26_PlaylistManager.class },
		});
	}

	private final String prefix;
	private final Class<? extends IntentService> managerClass;
	private final boolean fuller;
	private final Application app=RuntimeEnvironment.getApplication();
	private final Services android=new Services();
	private final List<Intent> received;

	public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass) {
		// For example, the second case gets
		// PACKAGE+"Audioplayer_1606406931_21c0b06d26.PlaylistManager.", which is then followed by
		// "action." or "broadcast.".
		this.prefix=PACKAGE+name+".PlaylistManager.";
		this.managerClass=managerClass;
		this.fuller=managerClass==Audioplayer_1606406933_21a0f64774_PlaylistManager.class;
		// Listening starts before any test step runs, and setShared(null) clears the static
		// playlist so that no earlier case can leak into this one.
		received=android.listen(prefix+"broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
		setShared(null);
	}

	@Test
	public void loadAcceptsFreshOrAnyAgeAndReportsStaleMissingAndEmptyName() throws Exception {
		Playlist saved=new Playlist();
		saved.id="p1";
		saved.title="Saved";
		saved.titles=new String[] { "One" };
		new Playlist.PlaylistLoader(saved).write(app, "saved.json");

		Intent loaded=run(load("saved.json"), "PLAYLIST_LOADED");
		assertEquals("p1", loaded.getStringExtra(EXTRA+"PLAYLIST_ID"));
		assertEquals("Saved", getShared().title);
		assertArrayEquals(new String[] { "One" }, getShared().titles);
		assertEquals(PlaylistStatus.FRESH, status());
		// The status is also persisted to SharedPreferences under "STATUS"; the prefs name is a
		// constant in one manager and comes from a getter in the other.
		String prefs=fuller ? Audioplayer_1606406933_21a0f64774_PlaylistManager.PREFS : Audioplayer_1606406931_21c0b06d26_PlaylistManager.getPrefsName();
		assertEquals("FRESH", app.getSharedPreferences(prefs, 0).getString("STATUS", null));

		// Backdating the file by two days makes a plain LOAD report STALE, while the intent from
		// createLoadIntent still loads the same file.
		assertTrue(app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis()-2L*24*60*60*1000));
		assertEquals("STALE", run(load("saved.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));
		run(fuller ? Audioplayer_1606406933_21a0f64774_PlaylistManager.createLoadIntent(app, "saved.json")
				: Audioplayer_1606406931_21c0b06d26_PlaylistManager.createLoadIntent(app, "saved.json"), "PLAYLIST_LOADED");

		assertEquals("NOT_FOUND", run(load("missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));
		// An empty filename ends in ERROR rather than NOT_LOADED, and the stored status becomes
		// ERROR_LOADING.
		assertEquals("ERROR_LOADING", run(load(""), "ERROR").getStringExtra(EXTRA+"STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandAddsResourceTracksAndSavesWhatALaterLoadReads() throws Exception {
		// With no shared playlist set, expansion fails with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", run(expand("expanded.json"), "ERROR").getStringExtra(EXTRA+"STATUS"));

		Playlist basic=new Playlist();
		basic.id="main";
		basic.title="Main";
		setShared(basic);
		// Expansion fills titles and files from the resource arrays into both the shared playlist
		// and AudioService.currentPlaylist.
		run(expand("expanded.json"), "PLAYLIST_EXPANDED");
		String[] titles=app.getResources().getStringArray(R.array.playlist_titles);
		assertArrayEquals(titles, getShared().titles);
		assertArrayEquals(titles, AudioService.currentPlaylist.titles);
		assertEquals(app.getResources().getStringArray(R.array.playlist_files).length, getShared().files.length);
		// A null intent starts nothing and keeps received, so this waits for the save that
		// SAVE_AFTER_EXPANDING triggers, even if it already arrived.
		run(null, "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the shared playlist makes the load read what the expansion saved, with id
		// "main" and the resource titles.
		setShared(null);
		run(load("expanded.json"), "PLAYLIST_LOADED");
		assertEquals("main", getShared().id);
		assertArrayEquals(titles, getShared().titles);
	}

	@Test
	public void saveWritesTheSharedPlaylistAndRejectsNoPlaylistOrName() throws Exception {
		// SAVE with no shared playlist fails and writes no file.
		assertEquals("ERROR_SAVING", run(save("none.json"), "ERROR").getStringExtra(EXTRA+"STATUS"));
		assertTrue(!app.getFileStreamPath("none.json").exists());

		Playlist playlist=new Playlist();
		playlist.id="s";
		setShared(playlist);
		assertEquals("kept.json", run(save("kept.json"), "PLAYLIST_SAVED").getStringExtra(EXTRA+"FILENAME"));
		assertTrue(app.getFileStreamPath("kept.json").exists());
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("ERROR_SAVING", run(save(""), "ERROR").getStringExtra(EXTRA+"STATUS"));
	}

	@Test
	public void cancelWhileALoadIsQueuedEndsItAsCancelled() throws Exception {
		Playlist saved=new Playlist();
		saved.id="c";
		new Playlist.PlaylistLoader(saved).write(app, "cancel.json");
		// Services.get creates the service, so its IntentService worker looper exists and can be
		// read by reflection.
		ShadowLooper worker=shadowOf((Looper)ReflectionHelpers.getField(android.get(managerClass), "mServiceLooper"));
		worker.pause(); // the LOAD waits in the queue until CANCEL has come
		app.startService(load("cancel.json"));
		// The CANCEL intent is started while the LOAD is still queued on the paused worker.
		app.startService(new Intent(prefix+"action.CANCEL", null, app, managerClass));
		// The condition is always true, so this makes one pass that delivers both started intents
		// and then returns.
		android.runUntil(() -> true);
		// Releasing the worker lets the queued LOAD run, and it ends as CANCELLED_LOADING with no
		// shared playlist set.
		worker.unPause();

		assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA+"STATUS"));
		assertNull(getShared());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertTrue(!(fuller ? Audioplayer_1606406933_21a0f64774_PlaylistManager.isLoadingOrExpanding(app)
				: Audioplayer_1606406931_21c0b06d26_PlaylistManager.isBusy(app)));
	}

	private Intent load(String filename) {
		// The explicit component makes startService, and Services.runUntil, route the intent to
		// managerClass.
		return new Intent(prefix+"action.LOAD", null, app, managerClass).putExtra(EXTRA+"FILENAME", filename);
	}

	private Intent save(String filename) {
		return new Intent(prefix+"action.SAVE", null, app, managerClass).putExtra(EXTRA+"FILENAME", filename);
	}

	/**
	 * Passes the four resource array ids, the save target, and SAVE_AFTER_EXPANDING=true, so a
	 * PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
	 */
	private Intent expand(String filename) {
		return new Intent(prefix+"action.EXPAND", null, app, managerClass)
				.putExtra(EXTRA+"FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA+"TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA+"FILENAME", filename)
				.putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the manager with the intent (none: keeps waiting) and waits for the broadcast. */
	private Intent run(Intent intent, String broadcast) throws Exception {
		// Clearing before a new start keeps an earlier broadcast with the same name from
		// satisfying this wait.
		if (intent!=null) {
			received.clear();
			app.startService(intent);
		}
		return await(broadcast);
	}

	private Intent await(String broadcast) throws Exception {
		// find returns the first match, so once the condition holds, the returned intent is the
		// same one that ended the wait.
		android.runUntil(() -> Services.find(received, broadcast, null, null)!=null);
		return Services.find(received, broadcast, null, null);
	}

	private PlaylistStatus status() {
		return fuller ? Audioplayer_1606406933_21a0f64774_PlaylistManager.getStatus(app)
				: Audioplayer_1606406931_21c0b06d26_PlaylistManager.readStatus(app);
	}

	private Playlist getShared() {
		return fuller ? Audioplayer_1606406933_21a0f64774_PlaylistManager.getSharedPlaylist()
				: Audioplayer_1606406931_21c0b06d26_PlaylistManager.getPlaylist();
	}

	private void setShared(Playlist playlist) {
		if (fuller) {
			Audioplayer_1606406933_21a0f64774_PlaylistManager.setSharedPlaylist(playlist);
		}
		else {
			Audioplayer_1606406931_21c0b06d26_PlaylistManager.setPlaylist(playlist);
		}
	}
}
