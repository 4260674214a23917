package com.torberio.downloader.core;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.download.core.DownloadItem;
import com.torberio.download.core.DownloadListener;
import com.torberio.fontsdk.FontSdkConfig;
import com.torberio.fontsdk.http.HttpClientHelper;
import com.torberio.fontsdk.http.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;

/**
 * Downloads one url to a local file on the DownloadManager's queue. Failure codes: 2 connect
 * failed, 3 no file length, 4 the body could not be read or saved whole.
 */
public class DownloadTask implements Runnable, Comparable<DownloadTask>, ResponseCallback {
	static final int PAUSED = 1;
	static final int CANCELLED = 2;
	private static Context context;
	private final DownloadItem info;
	private int priority;
	private DownloadListener listener;
	private FontDownloadTask queue;
	private int errorCode;
	/** 0 while it may run; PAUSED or CANCELLED once the manager has ended it. */
	volatile int state;

	public static void init(Context context) {
		DownloadTask.context = context;
	}

	public DownloadTask(String url, String localPath) {
		info = new DownloadItem(url, localPath);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public DownloadItem getInfo() {
		return info;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public int compareTo(DownloadTask other) {
		return other.priority - priority;
	}

	void start(FontDownloadTask queue) {
		this.queue = queue;
		listener.onWait(info);
		queue.execute(this);
	}

	void stop() {
		// A task still waiting in the queue never runs, so it reports here.
		if (queue.remove(this)) {
			finish();
		}
	}

	@Override
	public void run() {
		if (state == 0) {
			listener.onPrepare();
			try {
				new HttpClientHelper(context).request(info.getUrl(), null, this, true);
				if (errorCode == 0 && info.getTotalSize() <= 0) {
					errorCode = 3;
				}
			} catch (HttpException e) {
				e.printStackTrace();
				if (errorCode == 0) {
					errorCode = 2;
				}
			}
		}
		finish();
	}

	@Override
	public void onDataReceived(InputStream stream, long contentLength) {
		// A redirect first calls with no stream; a body of unknown length is not saved.
		if (stream == null || contentLength <= 0) {
			return;
		}
		info.setTotalSize(contentLength);
		FileOutputStream out = null;
		try {
			new File(info.getLocalPath()).getParentFile().mkdirs();
			out = new FileOutputStream(info.getLocalPath());
			byte[] buffer = new byte[FontSdkConfig.bufferSize];
			int size;
			while (state == 0 && (size = stream.read(buffer)) != -1) {
				out.write(buffer, 0, size);
				info.setDownloadedSize(info.getDownloadedSize() + size);
				listener.onProgress(info);
			}
			if (state == 0 && info.getDownloadedSize() < contentLength) {
				errorCode = 4;
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = 4;
		} finally {
			FontDownloadTask.closeQuietly(out);
		}
	}

	private void finish() {
		DownloadManager.getInstance().removeTask(this);
		if (state == CANCELLED) {
			new File(info.getLocalPath()).delete();
			listener.onCancel(queue, info);
		} else if (state == PAUSED) {
			listener.onPause(queue, info);
		} else if (errorCode != 0) {
			listener.onFailure(queue, info, errorCode);
		} else {
			listener.onComplete(queue, info);
		}
	}
}
