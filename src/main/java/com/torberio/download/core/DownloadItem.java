/*
 * Mutable record that a download fills as it runs. The url and local path are fixed at
 * construction, while the total and downloaded sizes start at 0 and are set as bytes arrive. The
 * tag carries whatever object the caller attaches.
 */
package com.torberio.download.core;

/**
 * What a download task reports: its tag, url, local path and sizes.
 */
public class DownloadItem {
	private Object tag;
	private String url;
	private String localPath;
	private long totalSize;
	private long downloadedSize;

	public DownloadItem(String url, String localPath) {
		this.url = url;
		this.localPath = localPath;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return url;
	}

	public String getLocalPath() {
		return localPath;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
