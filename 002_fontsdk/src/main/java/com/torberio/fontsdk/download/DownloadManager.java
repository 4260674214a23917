package com.torberio.fontsdk.download;

import android.content.Context;

import com.torberio.fontsdk.callback.FileDownloadCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	private ThreadPoolExecutor executor = null;
	private int corePoolSize = 200;
	private int maxPoolSize = 200;
	private long keepAliveTime = 1;
	private int queueCapacity = 200;
	private Context context;
	private Map tasks;
	private static DownloadManager instance;

	/**
	 * Only the first context is kept; later calls return the same instance whatever context they
	 * pass.
	 */
	public static DownloadManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager(context);
				}
			}
		}
		return instance;
	}

	private DownloadManager(Context context) {
		this.context = context;
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
				keepAliveTime, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(
						queueCapacity));
		tasks = new HashMap();
	}

	/**
	 * Tasks are keyed by URL: a request for a URL still in the map is dropped and its callback
	 * never called. The task removes its entry when run ends.
	 */
	public final synchronized void download(String url, String savePath,
			FileDownloadCallBack callback) {
		// 如果队列里面已经存在该任务
		if (tasks.containsKey(url)) {
			return;
		}
		DownloadTask task = new DownloadTask(context, url, savePath, callback);
		tasks.put(url, task);
		// With 200 threads busy and 200 tasks queued, execute throws RejectedExecutionException.
		executor.execute(task);
	}

	final synchronized void removeTask(String url) {
		tasks.remove(url);
	}
}
