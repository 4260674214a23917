/*
 * Eagerly created singleton whose createTask returns a new DownloadTask for each url and local
 * path.
 */
package com.torberio.downloader.core.factory;

import com.torberio.downloader.core.DownloadTask;

public class DownloadTaskFactory {
	private static DownloadTaskFactory instance = new DownloadTaskFactory();

	public static DownloadTaskFactory getInstance() {
		return instance;
	}

	public DownloadTask createTask(String url, String localPath) {
		return new DownloadTask(url, localPath);
	}
}
