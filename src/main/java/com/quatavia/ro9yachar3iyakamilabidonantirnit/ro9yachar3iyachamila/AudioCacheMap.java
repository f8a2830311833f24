package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: key (the audio's URI) to CacheItem. The files themselves lie
 * in one audio folder. Saved as one JSON object, an entry a key.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

	volatile StatusListener statusListener;
	volatile CacheDeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(int initialSize, CacheDeleteListener deleteListener) {
		this.items=new ConcurrentHashMap<String, CacheItem>(initialSize);
		this.deleteListener=deleteListener;
	}

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	/** The key's item, or an empty one that the map does not hold. */
	public CacheItem getItem(String key) {
		CacheItem item=items.get(key);
		return item!=null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		item(key).status=status;
		onStatusChanged(key, status);
	}

	public void setCached(String key, boolean cached) {
		item(key).cached=cached;
	}

	public void setProgress(String key, int progress) {
		item(key).progress=progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		CacheItem item=item(key);
		item.progress=progress;
		item.status=status;
		onStatusChanged(key, status);
	}

	public void setFileName(String key, String fileName) {
		item(key).fileName=fileName;
	}

	/**
	 * A file name for the key from the last segment of its URI, with a number added where another
	 * key of this map already uses that name.
	 */
	public String createFileName(String uri) {
		String base=Uri.parse(uri).getLastPathSegment();
		base=(base==null || base.length()==0) ? "audio" : base.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot=base.lastIndexOf('.');
		String stem=dot>0 ? base.substring(0, dot) : base;
		String extension=dot>0 ? base.substring(dot) : "";
		String name=base;
		for (int i=1; isUsedByOtherKey(name, uri); i++) {
			name=stem+"-"+i+extension;
		}
		return name;
	}

	/** The audio folder: the app's files folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/"+AudioCacheMap.class.getPackage().getName()+"/files/audio").getPath();
	}

	/** The key's file in the audio folder, or "" where the key has no file name. */
	public String getFilePath(String key) {
		String fileName=getItem(key).fileName;
		return fileName.length()>0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public String getFileUri(String key) {
		String path=getFilePath(key);
		return path.length()>0 ? Uri.fromFile(new File(path)).toString() : "";
	}

	/**
	 * Takes in other's items, which win over this map's. A cached file of this map's that the
	 * winning item no longer keeps is deleted, and deleteListener told.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key=entry.getKey();
			CacheItem mine=items.get(key);
			CacheItem theirs=entry.getValue();
			if (mine!=null && mine.cached && mine.fileName.length()>0
					&& !(theirs.cached && mine.fileName.equals(theirs.fileName))) {
				deleteFile(key, getFilePath(key));
			}
			items.put(key, theirs);
		}
	}

	public void write(File file) throws IOException {
		JSONObject json=new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item=entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("fileName", item.fileName)
						.put("cached", item.cached)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		OutputStream out=new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	/** Adds the items saved in the file; FileNotFoundException where there is none. */
	public void read(File file) throws IOException {
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		InputStream in=new FileInputStream(file);
		try {
			byte[] buffer=new byte[8192];
			for (int count; (count=in.read(buffer))>=0; ) {
				bytes.write(buffer, 0, count);
			}
		}
		finally {
			in.close();
		}
		try {
			JSONObject json=new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys=json.keys(); keys.hasNext(); ) {
				String key=keys.next();
				JSONObject saved=json.getJSONObject(key);
				CacheItem item=new CacheItem();
				item.fileName=saved.getString("fileName");
				item.cached=saved.getBoolean("cached");
				item.status=CacheItem.Status.valueOf(saved.getString("status"));
				item.progress=saved.getInt("progress");
				items.put(key, item);
			}
		}
		catch (JSONException|IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	private CacheItem item(String key) {
		CacheItem item=items.get(key);
		if (item==null) {
			item=CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void onStatusChanged(String key, CacheItem.Status status) {
		StatusListener listener=statusListener;
		if (listener!=null) {
			listener.onStatusChanged(key, status);
		}
	}

	private boolean isUsedByOtherKey(String fileName, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	private void deleteFile(final String key, final String path) {
		if (!new File(path).exists()) {
			return;
		}
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onComplete(boolean result) {
				CacheDeleteListener listener=deleteListener;
				if (listener!=null) {
					listener.onFileDeleted(key, path, result);
				}
			}
		}).execute(path);
	}
}
