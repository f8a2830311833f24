package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its own details and four parallel track lists (file URL, title, description and
 * track type of each track). Saved as one JSON object in the app's private files.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String artwork;
	public String artist;
	public String category;
	public String[] files=new String[0];
	public String[] titles=new String[0];
	public String[] descriptions=new String[0];
	public String[] trackTypes=new String[0];

	/**
	 * Opens a saved playlist (open, then read), or saves one (write). The state field may be set
	 * to CANCELLED from another thread while a file is opened or read.
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, OPENING, OPEN, READING, DONE, FAILED, CANCELLED }

		public volatile State state=State.IDLE;
		/** When the opened file was last written, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist=playlist;
		}

		/**
		 * Reads the saved file; throws FileNotFoundException when it is missing. A file that is
		 * no playlist leaves the loader FAILED.
		 */
		public void open(Context context, String filename) throws IOException {
			state=State.OPENING;
			File file=context.getFileStreamPath(filename);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			FileInputStream in=new FileInputStream(file);
			try {
				byte[] buffer=new byte[8192];
				int count;
				while ((count=in.read(buffer))>=0 && state!=State.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
			if (state==State.CANCELLED) {
				return;
			}
			try {
				json=new JSONObject(bytes.toString("UTF-8"));
				timestamp=file.lastModified();
				state=State.OPEN;
			}
			catch (JSONException e) {
				state=State.FAILED;
			}
		}

		/** Returns the playlist of the opened file. */
		public Playlist read(Context context) throws IOException {
			if (json==null) {
				throw new IOException("no playlist file is open");
			}
			state=State.READING;
			Playlist result=new Playlist();
			result.id=json.optString("id", null);
			result.title=json.optString("title", null);
			result.description=json.optString("description", null);
			result.artwork=json.optString("artwork", null);
			result.artist=json.optString("artist", null);
			result.category=json.optString("category", null);
			result.files=toArray(json.optJSONArray("files"));
			result.titles=toArray(json.optJSONArray("titles"));
			result.descriptions=toArray(json.optJSONArray("descriptions"));
			result.trackTypes=toArray(json.optJSONArray("trackTypes"));
			if (state!=State.CANCELLED) {
				state=State.DONE;
			}
			return result;
		}

		/** Saves the playlist this loader was made with. */
		public void write(Context context, String filename) throws IOException {
			JSONObject out=new JSONObject();
			try {
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("artwork", playlist.artwork);
				out.put("artist", playlist.artist);
				out.put("category", playlist.category);
				out.put("files", new JSONArray(Arrays.asList(playlist.files)));
				out.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
				out.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
				out.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			FileOutputStream stream=context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				stream.write(out.toString().getBytes("UTF-8"));
			}
			finally {
				stream.close();
			}
			state=State.DONE;
		}

		public boolean isOpening() {
			return state==State.OPENING;
		}

		public boolean isReading() {
			return state==State.READING;
		}

		public boolean isCancelled() {
			return state==State.CANCELLED;
		}

		public boolean hasFailed() {
			return state==State.FAILED;
		}

		private static String[] toArray(JSONArray array) {
			String[] result=new String[array==null ? 0 : array.length()];
			for (int i=0; i<result.length; i++) {
				result[i]=array.optString(i);
			}
			return result;
		}
	}

	/** Builds a playlist from the details and tracks it holds, with tracks added by expand. */
	public static class PlaylistExpander extends Playlist {
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;

		public PlaylistExpander(String id, String title) {
			this.id=id;
			this.title=title;
		}

		/** Adds the given tracks after those the expander holds. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running=true;
			this.files=concat(this.files, files);
			this.titles=concat(this.titles, titles);
			this.descriptions=concat(this.descriptions, descriptions);
			this.trackTypes=concat(this.trackTypes, trackTypes);
			return this;
		}

		public Playlist build() {
			Playlist playlist=new Playlist();
			playlist.id=id;
			playlist.title=title;
			playlist.description=description;
			playlist.artwork=artwork;
			playlist.artist=artist;
			playlist.category=category;
			playlist.files=files;
			playlist.titles=titles;
			playlist.descriptions=descriptions;
			playlist.trackTypes=trackTypes;
			running=false;
			done=true;
			return playlist;
		}

		public void cancel() {
			cancelled=true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running && !cancelled;
		}

		private static String[] concat(String[] held, String[] added) {
			List<String> all=new ArrayList<String>();
			if (held!=null) {
				all.addAll(Arrays.asList(held));
			}
			if (added!=null) {
				all.addAll(Arrays.asList(added));
			}
			return all.toArray(new String[0]);
		}
	}
}
