package com.torberio.fontsdk.download;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {
	private DownloadTask task;

	DownloadHandler(DownloadTask task) {
		this.task = task;
	}

	/**
	 * Case 4 reads the byte counts from the task when handled, not from the message, so they may
	 * already be newer.
	 */
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			task.callback.onStart();
			break;
		case 3:
			task.callback.onFailure((Exception) msg.obj);
			break;
		case 2:
			task.callback.onSuccess((String) msg.obj);
			break;
		case 4:
			task.callback.onLoading(task.totalBytes, task.downloadedBytes);
		}
	}
}
