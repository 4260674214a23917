package com.torberio.download.core;

import com.torberio.download.FontDownloadTask;

/**
 * Download events: onWait when queued, then onPrepare, onProgress as bytes arrive, and one of
 * onComplete, onFailure, onPause or onCancel.
 */
public interface DownloadListener {

	void onPrepare();

	void onWait(DownloadItem task);

	void onProgress(DownloadItem task);

	void onComplete(FontDownloadTask queue, DownloadItem task);

	void onFailure(FontDownloadTask queue, DownloadItem task, int code);

	void onPause(FontDownloadTask queue, DownloadItem task);

	void onCancel(FontDownloadTask queue, DownloadItem task);
}
