/*
 * Runs playlist jobs one at a time on the IntentService worker thread, choosing the job by intent
 * action: load from a file, expand from string-array resources, or save to a file. Each step
 * records a PlaylistStatus in the status field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers, and each job ends with a local
 * broadcast. The error and not-loaded broadcasts carry the current status name, so setStatus must
 * run before them. A loaded or expanded playlist becomes the static sharedPlaylist, which expand
 * and save later take as input, and cancel requests caught on the main thread reach the worker
 * through volatile fields.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406933_21a0f64774_PlaylistManager extends IntentService {

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606406933_21a0f64774_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1606406933_21a0f64774_PlaylistManager() {
		super("Audioplayer_1606406933_21a0f64774_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status is
	 * already set, except after a cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// A new loader is made for each load and kept in the field so onStartCommand and onDestroy
		// can mark it cancelled while open or read is still running.
		this.loader=new Playlist.PlaylistLoader();
		Playlist playlist=null;

		if (loader!=null) {
			try {
				// The clock is read before open, so the age is measured from the moment this load
				// began.
				long now=System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A positive max age rejects a loader timestamp older than it or in the future
					// (negative age); with the one-day default of 86,400,000 ms, a file stamped
					// 86,400,001 ms before now is STALE, while one stamped an hour ago is read.
					long age=now-loader.timestamp;
					if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist=loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The service is told before onHandleIntent broadcasts the result;
						// sharedPlaylist is only replaced later, in broadcastLoaded.
						AudioService.onPlaylistLoaded(playlist); // notify service
					}
				}
				else if (loader.hasFailed()) {
					// A cancel reaches neither branch and leaves the status at LOADING;
					// onHandleIntent then sets CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is its subclass and would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last status stored by any instance of this service, or UNKNOWN if none was written
	 * yet; any ContextWrapper, such as an activity, can call it without binding to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		SharedPreferences prefs=context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREFS_STATUS)) {
			// The stored text must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException for anything else.
			status=PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audioplayer_1606406933_21a0f64774_PlaylistManager.sharedPlaylist=playlist;
	}

	/**
	 * Ends with either a SAVED broadcast or an ERROR_SAVING error broadcast; a null playlist or a
	 * null or empty filename goes straight to the error path without creating a loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean error=false;

		if (playlist==null || playlistFilename==null || "".equals(playlistFilename)) {
			error=true;
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field leaves a writer in it, which is why onDestroy skips
			// cancelling while the status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
				return;
			}
			else {
				try {
					loader.write(this, playlistFilename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				}
				catch (IOException e) {
					e.printStackTrace();
					error=true;
				}
			}
		}

		// broadcastError reads the status field, so ERROR_SAVING is set first.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Keeps the in-memory copy for this instance's broadcasts and persists it through saveStatus,
	 * whose commit writes synchronously, so a following getStatus from another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent intent=new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs=getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; filename and playlist id are attached
	 * only when non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent=new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename!=null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last step any instance
	 * recorded, not whether a job is running right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
			return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method sends through it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled when the service is destroyed; a save is left alone
		// so its file write is not flagged as cancelled.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isOpening() || loader.isReading())) {
			loader.state=Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		String playlistFilename;

		// Actions are handled one at a time on the worker thread; an action that matches none of
		// the branches does nothing.
		if (intent!=null) {
			action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				playlistFilename=intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, staleness is checked against 1000*60*60*24 = 86,400,000 ms;
				// createLoadIntent passes 0 instead.
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // one day
				if (playlistFilename==null || "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					playlist=loadPlaylist(playlistFilename, maxAgeMillis);
					// A cancel takes priority over any result, even when a playlist was already
					// read: no loaded broadcast is sent and sharedPlaylist is not replaced.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist==null) {
						// The broadcast carries whatever status loadPlaylist left, such as
						// NOT_FOUND or STALE.
						broadcastNotLoaded(playlistFilename);
					}
					else if (playlist!=null) {
						broadcastLoaded(playlistFilename, playlist);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist=sharedPlaylist; // suppose only the basic playlist gets expanded
				String playlistId = null;

				if (basePlaylist==null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					playlistId=basePlaylist.id;

					// The four resource ids go straight to getStringArray, so the caller must
					// supply all four.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename=intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding="".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist=null;
					// A cancel that arrived before expansion began ends the job here without
					// building anything.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						Resources resources=getResources();
						if (resources!=null) {
							// Id and title come from the base playlist; its other metadata is
							// copied onto the expander before expand runs.
							expander=new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander!=null) {
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descriptionsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);

								expander.description=basePlaylist.description;
								expander.artwork=basePlaylist.artwork;
								expander.artist=basePlaylist.artist;
								expander.category=basePlaylist.category;

								playlist=expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked first so that a cancel during expand is reported as cancelled rather
					// than as a failed expansion.
					if (expander!=null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist==null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist!=null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist); // first notify service
						// broadcastExpanded replaces sharedPlaylist, so a later ACTION_SAVE writes
						// this expanded list.
						broadcastExpanded(null, playlist);
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(playlist, playlistFilename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				playlist=sharedPlaylist;                                             // suppose only the expanded playlist gets saved
				playlistFilename=intent.getStringExtra(EXTRA_FILENAME);           // file/path may be null or empty
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	private void broadcastLoaded(String playlistFilename, Playlist playlist) {
		Intent intent=new Intent();

		if (playlist!=null) {
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist=playlist; // see also setSharedPlaylist()
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(String playlistFilename, Playlist playlist) {
		Intent intent=new Intent();

		if (playlist!=null) {
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist=playlist; // see also broadcastLoaded()
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String playlistFilename) {
		Intent intent=new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
		// flag and the loader and expander changes reach the running job through the volatile
		// fields.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null) {
				loader.state=Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written from the main thread in onStartCommand and read by the worker thread, hence
	 * volatile.
	 */
	private							volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private							volatile Playlist.PlaylistLoader loader;
	private							volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the life of this instance, so any load or expand the instance
	 * still handles reports as cancelled.
	 */
	private							volatile boolean cancelled;
	private							LocalBroadcastManager broadcastManager;

	/**
	 * Prefix for action and broadcast names; the EXTRA_ keys spell out their own prefix instead.
	 */
	private static					String PREFIX="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406933_21a0f64774.PlaylistManager.";
	public static					final String ACTION_LOAD=PREFIX+"action.LOAD";
	public static					final String ACTION_EXPAND=PREFIX+"action.EXPAND";
	public static					final String ACTION_SAVE=PREFIX+"action.SAVE";
	public static					final String ACTION_CANCEL=PREFIX+"action.CANCEL";

	public static					final String BROADCAST_PLAYLIST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	public static					final String BROADCAST_PLAYLIST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static					final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static					final String BROADCAST_PLAYLIST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	public static					final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";

	public static					final String EXTRA_FILENAME="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.FILENAME";
	public static					final String EXTRA_STATUS="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.STATUS";
	public static					final String EXTRA_PLAYLIST_ID="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.PLAYLIST_ID";
	public static					final String EXTRA_FILES_RES_ID="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.FILES_RES_ID";
	public static					final String EXTRA_TITLES_RES_ID="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.TITLES_RES_ID";
	public static					final String EXTRA_DESCRIPTIONS_RES_ID="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static					final String EXTRA_TRACK_TYPES_RES_ID="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static					final String EXTRA_SAVE_AFTER_EXPANDING="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static					final String EXTRA_MAX_AGE_MILLISECS="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static					final String PREFS="com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406933_21a0f64774.PlaylistManager";
	public static					final String PREFS_STATUS="STATUS";

	/**
	 * Shared across instances and threads: set by broadcastLoaded, broadcastExpanded or
	 * setSharedPlaylist, and read as the input for expand and save.
	 */
	private static					Playlist sharedPlaylist;
}
