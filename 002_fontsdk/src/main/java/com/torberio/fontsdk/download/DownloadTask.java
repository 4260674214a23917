package com.torberio.fontsdk.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torberio.downloader.core.FontUtils;
import com.torberio.fontsdk.http.HttpDownloader;
import com.torberio.fontsdk.callback.FileDownloadCallBack;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Runs one download on the executor and reports through handler: 1 start, 2 success, 3 failure, 4
 * progress.
 */
public final class DownloadTask extends Thread {
	private Context context;
	String url;
	String savePath;
	FileDownloadCallBack callback;
	long totalBytes;
	long downloadedBytes;
	/**
	 * The handler binds to the Looper of the thread constructing the task, which must have one;
	 * callbacks then run on that thread.
	 */
	Handler handler = new DownloadHandler(this);

	DownloadTask(Context context, String url, String savePath,
			FileDownloadCallBack callback) {
		this.context = context;
		this.url = url;
		this.savePath = savePath;
		this.callback = callback;
	}

	public final void run() {
		// 检查网络
		if (FontUtils.getNetworkType(context) == -1) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new Exception("");
			handler.sendMessage(msg);
		}

		// 检查SDCard是否可以使用
		if (!FontUtils.isSdCardAvailable()) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new RuntimeException("SDCard can not use");
			handler.sendMessage(msg);
		}

		handler.sendEmptyMessage(1);

		HttpDownloader httpDownloader = null;
		try {
			Map header = new HashMap();
			header.put("Accept", "image/gif, image/jpeg, image/pjpeg, "
					+ "image/pjpeg, application/x-shockwave-flash, "
					+ "application/xaml+xml, application/vnd.ms-xpsdocument, "
					+ "application/x-ms-xbap, application/x-ms-application, "
					+ "application/vnd.ms-excel, application/vnd.ms-powerpoint, "
					+ "application/msword, */*");
			header.put("Accept-Language", "zh-CN");
			header.put("Charset", "UTF-8");
			header.put("Connection", "Keep-Alive");
			httpDownloader = new HttpDownloader(context);
			// The stream listener writes the body to savePath and sends success or failure
			// messages itself.
			httpDownloader.execute(url, header, new StreamDownloadHandler(this),
					true);
		} catch (HttpException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 3;
			msg.obj = e;
			handler.sendMessage(msg);
		} finally {
			// Removing in finally frees the URL for a new request whether the download succeeded,
			// failed or threw.
			DownloadManager.getInstance(context).removeTask(url);
		}
	}
}
