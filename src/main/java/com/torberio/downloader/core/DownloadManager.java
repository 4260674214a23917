package com.torberio.downloader.core;

import com.torberio.download.FontDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the running and waiting download tasks by url. A task leaves it when it completes, fails,
 * is stopped or is cancelled, so the same url can be added again.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private final FontDownloadTask queue = new FontDownloadTask();
	private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public synchronized DownloadTask getTask(String url) {
		return tasks.get(url);
	}

	public void addTask(DownloadTask task) {
		synchronized (this) {
			tasks.put(task.getInfo().getUrl(), task);
		}
		task.start(queue);
	}

	/**
	 * Pauses the task (onPause); null is ignored.
	 */
	public void stopTask(DownloadTask task) {
		end(task, DownloadTask.PAUSED);
	}

	/**
	 * Cancels the task (onCancel) and deletes its partial file; null is ignored.
	 */
	public void cancelTask(DownloadTask task) {
		end(task, DownloadTask.CANCELLED);
	}

	private void end(DownloadTask task, int state) {
		synchronized (this) {
			if (task == null || !removeTask(task)) {
				return;
			}
			task.state = state;
		}
		task.stop();
	}

	/**
	 * @return the tasks whose tag is of the given class
	 */
	public synchronized List<DownloadTask> getTasks(Class<?> tagClass) {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		for (DownloadTask task : tasks.values()) {
			if (tagClass.isInstance(task.getInfo().getTag())) {
				list.add(task);
			}
		}
		return list;
	}

	synchronized boolean removeTask(DownloadTask task) {
		return tasks.remove(task.getInfo().getUrl(), task);
	}
}
