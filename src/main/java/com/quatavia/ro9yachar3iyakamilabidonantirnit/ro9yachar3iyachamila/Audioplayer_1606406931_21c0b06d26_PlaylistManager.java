/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the most recent playlist in a static field, and reports each outcome through local broadcasts.
 * Each request records a status in shared preferences through setStatus, so readStatus and the
 * static isBusy, isExpanding and isSaving helpers can report progress to other components without
 * binding to the service. Loading goes through loadPlaylist, which opens the file, checks its age
 * and reads it; expanding builds a larger playlist from string-array resources and can then call
 * savePlaylist. A cancel intent is caught in onStartCommand before it is queued, and it sets flags
 * on the loader and expander that the worker thread checks.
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

public class Audioplayer_1606406931_21c0b06d26_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent switches on; CANCEL is acted on in onStartCommand
     * instead, because that method runs as soon as the intent arrives rather than after the
     * requests queued ahead of it.
     */
    private static final String ACTION_LOAD
        = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for requests. The four resource-id extras name string arrays used by EXPAND, and
     * each one defaults to 0 when it is absent.
     */
    private static final String EXTRA_FILENAME = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID= "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID= "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Actions of the results broadcast through LocalBroadcastManager, so only receivers inside
     * this app get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Maximum accepted file age in milliseconds; zero or a negative value disables the age check
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_TO_USE = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_ERROR
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager.broadcast.ERROR";
    /**
     * Carries the status enum name in error and not-loaded broadcasts, so receivers can tell which
     * failure happened.
     */
    public static final String EXTRA_STATUS = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.PlaylistManager.extra.PLAYLIST_ID";

    // shared preferences file holding the last status
    private static final String PREFS_FILE
            = "com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila.Audioplayer_1606406931_21c0b06d26.PlaylistManager";
    /**
     * Preferences key under which setStatus stores the enum name and from which readStatus reads
     * it.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND requests handled by
     * this same instance are treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives this service instance and can be read by any caller through
     * getPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status. broadcastError and broadcastPlaylistNotLoaded read it,
     * and setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1606406931_21c0b06d26_PlaylistManager() {
        super("Audioplayer_1606406931_21c0b06d26_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist accept the file however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606406931_21c0b06d26_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_TO_USE, 0L);
        return startIntent;
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
     * the age test; in every other case it returns null and leaves the reason in status. If the
     * loader is cancelled without failing, status is not changed here and stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist toReturn = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before open, so the age is measured from the start of the
                // request. For example, with a max age of 86,400,000 and a timestamp two hours
                // old, the age is 7,200,000 and the file is read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillis = now - loader.timestamp;
                    // When a limit is set, a negative age from a timestamp in the future also
                    // counts as too old and gives STALE.
                    if (maxAge <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAge)) {
                        toReturn = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist before any broadcast.
                        // currentPlaylist is not set here; broadcastPlaylistLoaded sets it.
                        AudioService.onPlaylistLoaded(toReturn);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return toReturn;
    }

    /**
     * Returns UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_FILE;
    }

    /**
     * Lets other components put in the playlist that EXPAND and SAVE act on, since both of them
     * read it through getPlaylist.
     */
    static void setPlaylist(Playlist playlist) {
        Audioplayer_1606406931_21c0b06d26_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. On success, SAVED is stored before the saved broadcast
     * goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ie) {
                    error = true;
                    ie.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Every status change goes through here, so the stored preference never lags the field that
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus inStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, inStatus.name());
                // commit writes synchronously, so a readStatus call made right after this one sees
                // the new value.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an EXPAND request may end by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is left alone during a save, so the file write can finish;
        // otherwise a loader that is still opening or reading is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isOpening() || loader.isReading())) {

                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day, that is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. Intents from createLoadIntent always carry 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_TO_USE, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist myPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks come after loadPlaylist returns, so a cancel that lands
                    // during the read still produces CANCELLED_LOADING and an error instead of a
                    // loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (myPlaylist != null) {
                            broadcastPlaylistLoaded(myPlaylist, filename);
                        } else {
                            // A null result without cancellation sends the not-loaded broadcast
                            // with the reason that loadPlaylist left in status, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename, status.name());
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the track list with the string arrays given as resource ids
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                String playlistId = null;
                Playlist toSave = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied by the caller, because a missing one
                    // falls back to 0 and is still passed to getStringArray.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then turns the null name into ERROR_SAVING.
                    if (!"".equals(filename)) {
                            saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!this.cancelled) {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = r.getStringArray(files_res_id);
                                    String[] titles = r.getStringArray(titles_res_id);
                                    String[] descriptions = r.getStringArray(descriptions_res_id);
                                    String[] trackTypes = r.getStringArray(track_types_res_id);
                                    // The expander is seeded with the current playlist's four
                                    // arrays before expand is given the four resource arrays;
                                    // build then yields the playlist to save.
                                    expander.files = playlist.files;
                                    expander.titles = playlist.titles;
                                    expander.descriptions = playlist.descriptions;
                                    expander.trackTypes = playlist.trackTypes;
                                    toSave = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancel that arrives during expand stops here, before EXPANDED is stored
                    // or anything is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (toSave != null) {
                        // EXPANDED is stored and the audio service is notified before the
                        // broadcast, and only after that does the optional save start, which moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(toSave);
                        broadcastPlaylistExpanded(toSave);
                        if (saveAfterExpanding) {
                            savePlaylist(toSave, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVING is stored before the playlist is checked, so a missing current playlist
                // still passes through SAVING on its way to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The filename and id extras are added only when they are non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return Audioplayer_1606406931_21c0b06d26_PlaylistManager.currentPlaylist;
    }

    /**
     * The status parameter hides the field; callers pass the name of the status to report.
     */
    private void broadcastPlaylistNotLoaded(String filename, String status) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so a receiver that calls
            // getPlaylist gets the expanded playlist.
            Audioplayer_1606406931_21c0b06d26_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist myPlaylist, String filename) {

        if (myPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the static playlist is set before sending, so receivers of the
            // loaded broadcast can fetch it at once.
            Audioplayer_1606406931_21c0b06d26_PlaylistManager.currentPlaylist = myPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a loader or expander
     * that the worker thread is still using. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
