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

	void onComplete(FontDownloadTask fileDownloadManager, DownloadItem task);

	void onFailure(FontDownloadTask fileDownloadManager, DownloadItem task, int code);

	void onPause(FontDownloadTask fileDownloadManager, DownloadItem task);

	void onCancel(FontDownloadTask fileDownloadManager, DownloadItem task);
}
