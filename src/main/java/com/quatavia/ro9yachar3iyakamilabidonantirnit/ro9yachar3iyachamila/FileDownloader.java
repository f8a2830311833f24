package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP or HTTPS, one download at a time.
 * It broadcasts DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED, ERROR (an HTTP error
 * status, a content type on UNACCEPTABLE_MIME_TYPES or an I/O error) or CANCELLED. A failed or
 * cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX=AudioCacheWorker.PREFIX;
	static final String ACTION_CANCEL=PREFIX+"FileDownloader.action.CANCEL";
	private static final String BROADCAST=PREFIX+"FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI=PREFIX+"extra.FROM_URI";
	private static final String EXTRA_TO_PATH=PREFIX+"extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME=PREFIX+"extra.AUDIO_CACHE_FILENAME";
	private static final long PROGRESS_INTERVAL_MILLIS=250;

	/** URIs whose downloads, running or queued, are cancelled. */
	private final Set<String> cancelled=Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel takes effect here, on the main thread, while a download runs. The CANCEL intent is
	 * queued behind the downloads it cancels and clears the mark once they are done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI)!=null) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
		if (fromUri==null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		File file=new File(intent.getStringExtra(EXTRA_TO_PATH));
		if (cancelled.contains(fromUri)) {
			broadcastManager.sendBroadcast(result("CANCELLED", intent));
			return;
		}
		broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
		String error=null;
		HttpURLConnection connection=null;
		try {
			connection=(HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX+"extra.ACCEPT_HEADER"));
			int code=connection.getResponseCode();
			String contentType=connection.getContentType();
			List<String> unacceptable=intent.getStringArrayListExtra(PREFIX+"extra.UNACCEPTABLE_MIME_TYPES");
			if (code>=400) {
				error="HTTP "+code+" "+connection.getResponseMessage();
			}
			else if (contentType!=null && unacceptable!=null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				error="Unacceptable content type "+contentType;
			}
			else {
				download(connection, file, intent);
			}
		}
		catch (IOException e) {
			error=e.toString();
		}
		finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}

		boolean wasCancelled=cancelled.contains(fromUri);
		if (error!=null || wasCancelled) {
			file.delete();
		}
		if (wasCancelled) {
			broadcastManager.sendBroadcast(result("CANCELLED", intent));
		}
		else if (error!=null) {
			broadcastManager.sendBroadcast(result("ERROR", intent).putExtra(PREFIX+"extra.ERROR_MESSAGE", error));
		}
		else {
			broadcastManager.sendBroadcast(result("DOWNLOADED", intent)
					.putExtra(PREFIX+"extra.AUTOPLAY", intent.getBooleanExtra(PREFIX+"extra.AUTOPLAY", false))
					.putExtra(PREFIX+"extra.AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(PREFIX+"extra.AUTOPLAY_INTENT")));
		}
	}

	/** Copies the body to the file until it ends or the download is cancelled. */
	private void download(HttpURLConnection connection, File file, Intent request) throws IOException {
		String fromUri=request.getStringExtra(EXTRA_FROM_URI);
		long total=connection.getContentLength();
		long done=0;
		long lastProgress=0;
		InputStream in=connection.getInputStream();
		OutputStream out=new FileOutputStream(file);
		try {
			byte[] buffer=new byte[8192];
			for (int count; !cancelled.contains(fromUri) && (count=in.read(buffer))>=0; ) {
				out.write(buffer, 0, count);
				done+=count;
				long now=System.currentTimeMillis();
				if (now-lastProgress>=PROGRESS_INTERVAL_MILLIS) {
					lastProgress=now;
					broadcastManager.sendBroadcast(result("PROGRESS", request)
							.putExtra(PREFIX+"extra.PROGRESS_BYTES", done)
							.putExtra(PREFIX+"extra.TOTAL_BYTES", total));
				}
			}
		}
		finally {
			out.close();
			in.close();
		}
	}

	private Intent result(String name, Intent request) {
		Intent intent=new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}
}
