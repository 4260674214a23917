/*
 * Keeps one process-wide manager that runs each download as a DownloadTask on a thread pool, keyed
 * by URL so that a URL already in the map is not started again until removeTask drops it.
 */
package com.torberio.fontsdk.download;

import android.content.Context;

import com.torberio.fontsdk.callback.FileDownloadCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager{
	
	private ThreadPoolExecutor executor = null;
	private Context context;
	
	/**
	 * Core and maximum sizes match, so keepAliveTime never retires a thread; with 200 busy threads
	 * and 200 queued tasks, execute rejects further work.
	 */
	private int corePoolSize = 200;
	private int maximumPoolSize = 200;
	private long keepAliveTime = 1;
	private int queueCapacity = 200;
	private static DownloadManager instance;
	
	private Map tasks;


	/**
	 * Only the Context given on the first call is kept; later arguments are ignored.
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
		//初始化线程池 
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(queueCapacity));
		tasks=new HashMap();
	}
	
	public final synchronized void download(String url, String savePath, FileDownloadCallBack callback)
	  {
		// A repeated URL is dropped silently, even with another savePath or callback, so only the
		// first callback gets events.
		if(tasks.containsKey(url)){
    		return;
    	}
	    DownloadTask task = new DownloadTask(this.context, url, savePath, callback);
	    this.tasks.put(url, task);
	    this.executor.execute(task);
	}

	final synchronized void removeTask(String url)
	  {
	    this.tasks.remove(url);
	  }
	
}
