/*
 * Runs the main track list: it starts the playlist manager and the audio cache service, binds to
 * the latter, and reacts to their local broadcasts. Playlist LOADED or EXPANDED rebuilds the rows
 * from the shared playlist, NOT_LOADED builds a basic playlist from resources and asks the manager
 * to expand and save it, and the cache's DOWNLOADED or ALREADY_IN_CACHE loads the track's tag from
 * TO_PATH into its row. A long press goes through showTrackInfo, whose nested callbacks write the
 * info fields and then swap dialog 3 for dialog 2. Those fields are the state shared between the
 * callbacks and fillTrackInfo.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks in a grid. A tap downloads a track into the audio cache,
 * whose file then gives the track's tag; a long press shows the track's info (dialog 2), with
 * dialog 3 up while it is fetched.
 */
public class Audioplayer_1606406933_21a0f64774 extends AppCompatActivity {
	static final String PLAYLIST_FILENAME="playlist.json";
	static final String AUDIO_CACHE_FILENAME="audio.cache";
	private static final String EXTRA=AudioCacheWorker.PREFIX+"extra.";
	private static final String AUDIO_CACHE_BROADCAST=AudioCacheWorker.PREFIX+"AudioCache.broadcast.";
	private static final int COLUMNS=1;

	/**
	 * Written only by ItemTagListener, and only for ERROR_UNREADABLE or ERROR_NO_FILE.
	 */
	String tagLoadError;
	/**
	 * The info fields are set by TrackInfoCallback or TrackInfoFallback just before dialog 2 is
	 * shown, and fillTrackInfo copies them into the view; until the first request they are null,
	 * which setText shows as empty text.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;

	final List<AudioItem> items=new ArrayList<AudioItem>();
	final TrackAdapter adapter=new TrackAdapter();
	/**
	 * Null until the service connects and again after it disconnects, so onClick and showTrackInfo
	 * check it before each use.
	 */
	AudioCacheApi audioCache;
	/** The track whose info is being fetched. */
	AudioItem trackInfoItem;
	/**
	 * Dialog 2 is a managed dialog that is never removed, so it and its view are built once and
	 * then reused; later requests update trackInfoView in place.
	 */
	Dialog trackInfoDialog;
	View trackInfoView;

	private final ServiceConnection connection=new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be a LocalBinder of AudioCacheService; once bound, the
			// service is given this screen's cache file name.
			audioCache=((LocalBinder<AudioCacheService>)binder).getService();
			audioCache.switchCurrentFile(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache=null;
		}
	};

	private final BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// LocalBroadcastManager delivers on the main thread. Of the five filtered actions,
			// NOT_LOADED is tested first, the two cache actions share AUDIO_CACHE_BROADCAST as a
			// prefix, and LOADED and EXPANDED both fall to the last branch.
			if (Audioplayer_1606406933_21a0f64774_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			}
			else if (action.startsWith(AUDIO_CACHE_BROADCAST)) {
				// Broadcasts for a URI that is no longer in the list find no item and are ignored.
				AudioItem item=findItem(intent.getStringExtra(EXTRA+"FROM_URI"));
				if (item!=null) {
					new TagLoader(intent.getStringExtra(EXTRA+"TO_PATH")).load(new ItemTagListener(Audioplayer_1606406933_21a0f64774.this, item));
				}
			}
			else {
				showPlaylist(Audioplayer_1606406933_21a0f64774_PlaylistManager.getSharedPlaylist());
			}
		}
	};

	/** Keeps the loaded tag on the item and shows it in the item's row. */
	static void showTag(Audioplayer_1606406933_21a0f64774 activity, AudioItem item, TrackTag tag) {
		// The tag is kept on the item because onBindViewHolder reads its artist; notifyItemChanged
		// rebinds just that one row.
		item.tag=tag;
		activity.adapter.notifyItemChanged(activity.items.indexOf(item));
	}

	/** Shows the info fields in the track info dialog, where it is built already. */
	static void fillTrackInfoDialog(Audioplayer_1606406933_21a0f64774 activity) {
		// Before dialog 2 is first built there is no view, and onCreateDialog fills the view
		// itself when it builds it, so skipping here loses nothing.
		if (activity.trackInfoView!=null) {
			activity.fillTrackInfo(activity.trackInfoView);
		}
	}

	/** The track info request is answered. */
	static void clearTrackInfoItem(Audioplayer_1606406933_21a0f64774 activity) {
		activity.trackInfoItem=null;
	}

	/** Dismisses the track info dialog of an earlier track that still shows. */
	static void dismissTrackInfoDialog(Audioplayer_1606406933_21a0f64774 activity) {
		// Dismissed here so that the showDialog(2) that follows shows it again with the new
		// fields.
		if (activity.trackInfoDialog!=null && activity.trackInfoDialog.isShowing()) {
			activity.trackInfoDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RecyclerView tracks=findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		tracks.setAdapter(adapter);

		IntentFilter filter=new IntentFilter(Audioplayer_1606406933_21a0f64774_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1606406933_21a0f64774_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1606406933_21a0f64774_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AUDIO_CACHE_BROADCAST+"DOWNLOADED");
		filter.addAction(AUDIO_CACHE_BROADCAST+"ALREADY_IN_CACHE");
		// The broadcasts add CATEGORY_DEFAULT, and an intent that carries a category matches only
		// a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The receiver is registered before the load starts, so the playlist broadcast cannot
		// arrive unheard. startService keeps the cache service running apart from the binding made
		// below.
		startService(Audioplayer_1606406933_21a0f64774_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		startService(new Intent(AudioCacheWorker.PREFIX+"AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==2) {
			trackInfoView=getLayoutInflater().inflate(R.layout.track_info, null);
			fillTrackInfo(trackInfoView);
			trackInfoDialog=new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return trackInfoDialog;
		}
		// Callbacks remove dialog 3 once they are done, so it is built anew on each request and
		// its message shows the current track's title.
		if (id==3) {
			ProgressDialog dialog=new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(trackInfoItem!=null ? trackInfoItem.title : "");
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** The saved playlist was not loaded: a basic one is expanded from the resources and saved. */
	private void expandPlaylist() {
		Playlist playlist=new Playlist();
		playlist.id=getString(R.string.playlist_id);
		playlist.title=getString(R.string.playlist_title);
		playlist.description=getString(R.string.playlist_description);
		playlist.artist=getString(R.string.playlist_artist);
		playlist.category=getString(R.string.playlist_category);
		// The header is shared before the expand request starts; the manager gets the track arrays
		// only as resource ids.
		Audioplayer_1606406933_21a0f64774_PlaylistManager.setSharedPlaylist(playlist);

		Intent intent=new Intent(Audioplayer_1606406933_21a0f64774_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1606406933_21a0f64774_PlaylistManager.class);
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// Saving to PLAYLIST_FILENAME lets the next onCreate load the playlist instead of
		// expanding it again.
		intent.putExtra(Audioplayer_1606406933_21a0f64774_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		items.clear();
		// Indexes titles and descriptions with the same i as files, so those arrays must be at
		// least as long as files.
		for (int i=0; i<playlist.files.length; i++) {
			items.add(new AudioItem(playlist.files[i], playlist.titles[i], playlist.descriptions[i]));
		}
		adapter.notifyDataSetChanged();
	}

	private AudioItem findItem(String url) {
		for (AudioItem item : items) {
			// A null url matches no item, so findItem returns null.
			if (item.url.equals(url)) {
				return item;
			}
		}
		return null;
	}

	/** Dialog 3 while the info of a cached track is read from its file, then dialog 2. */
	void showTrackInfo(AudioItem item) {
		// Set before showDialog(3) because onCreateDialog takes its message from this item's
		// title.
		trackInfoItem=item;
		showDialog(3);
		// Only a cached track has a file to read tags from; any other track, or a call while
		// unbound, gets title and description alone.
		if (audioCache!=null && audioCache.isCached(item.url)) {
			final TrackInfoListener listener=new TrackInfoCallback(this, item);
			new TagLoader(audioCache.getFilePath(item.url)).load(new TagLoader.Listener() {
				@Override
				public void onTagLoadSuccess(TrackTag tag) {
					listener.onInfoLoaded(new SongInfo(tag.artist, tag.album, tag.genre));
				}

				@Override
				public void onTagLoadError(String message, int code) {
					// A file without tags still counts as an answer, with blank artist, album and
					// genre. Any other error shows a toast instead of dialog 2 and leaves
					// trackInfoItem set.
					if (code==TagLoader.ERROR_NO_TAGS) {
						listener.onInfoLoaded(null);
					}
					else {
						new TrackInfoFailure(Audioplayer_1606406933_21a0f64774.this).run();
					}
				}
			});
		}
		else {
			new TrackInfoFallback(this, item).run();
		}
	}

	private void fillTrackInfo(View view) {
		((TextView)view.findViewById(R.id.info_title)).setText(infoTitle);
		((TextView)view.findViewById(R.id.info_artist)).setText(infoArtist);
		((TextView)view.findViewById(R.id.info_album)).setText(infoAlbum);
		((TextView)view.findViewById(R.id.info_genre)).setText(infoGenre);
		((TextView)view.findViewById(R.id.info_comment)).setText(infoComment);
		((TextView)view.findViewById(R.id.info_description)).setText(infoDescription);
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item=items.get(position);
			holder.item=item;
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Empty until the tag of the cached file has been loaded.
			holder.artist.setText(item.tag!=null ? item.tag.artist : null);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView description;
		final TextView artist;
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title=view.findViewById(R.id.title);
			description=view.findViewById(R.id.description);
			artist=view.findViewById(R.id.artist);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		/** A tap downloads the track into the audio cache. */
		@Override
		public void onClick(View view) {
			// Taps before the service is bound do nothing.
			if (audioCache!=null) {
				audioCache.download(item.url);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			// Returning true consumes the long press, so onClick does not also run.
			return true;
		}
	}

	static final class ItemTagListener implements TagLoader.Listener {
		final Audioplayer_1606406933_21a0f64774 outer;
		final AudioItem item;

		ItemTagListener(Audioplayer_1606406933_21a0f64774 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onTagLoadSuccess(TrackTag tag) {
			showTag(outer, item, tag);
		}

		@Override
		public final void onTagLoadError(String message, int code){
			// Only ERROR_UNREADABLE and ERROR_NO_FILE store the message. Any other code keeps the
			// previous tagLoadError.
			if(code == TagLoader.ERROR_UNREADABLE || code == TagLoader.ERROR_NO_FILE)
				outer.tagLoadError = message;
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {

		final Audioplayer_1606406933_21a0f64774 outer;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1606406933_21a0f64774 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onInfoLoaded(SongInfo songInfo) {
			// Removing rather than dismissing dialog 3 makes the next request rebuild it with the
			// new title.
			outer.removeDialog(3);
			clearTrackInfoItem(outer);
			outer.infoTitle = item.title;
			if (songInfo != null) {
				outer.infoArtist = songInfo.artist;
				outer.infoAlbum = songInfo.album;
				outer.infoGenre = songInfo.genre;
			}else{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoDescription = item.description;
			// Must come before showDialog(2): an existing dialog 2 is not rebuilt, so its view is
			// only updated here.
			fillTrackInfoDialog(outer);
			outer.showingTrackInfo = true;
			dismissTrackInfoDialog(outer);
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFallback implements Runnable {

		final Audioplayer_1606406933_21a0f64774 outer;
		final AudioItem item;

		TrackInfoFallback(Audioplayer_1606406933_21a0f64774 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Same result as TrackInfoCallback with no tags, for a track whose file cannot be
			// read.
			outer.removeDialog(3);
			clearTrackInfoItem(outer);
			dismissTrackInfoDialog(outer);
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			fillTrackInfoDialog(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable {

		final Audioplayer_1606406933_21a0f64774 outer;

		TrackInfoFailure(Audioplayer_1606406933_21a0f64774 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			// Leaves trackInfoItem and every info field as they were, so dialog 2 is not touched.
			outer.removeDialog(3);
			Toast.makeText(outer,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
