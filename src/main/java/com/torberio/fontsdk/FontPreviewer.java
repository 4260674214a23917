/*
 * Renders the text of a TextView in a cloud font. Typing, or a call to setFont, schedules a load
 * 500 ms later on a daemon Timer, and each new schedule cancels the pending one. The load requests
 * a url built from the app key, the font key and the encoded text. Fetched font files are kept
 * under cloudDir, named by the MD5 of their url, so the same font and text map to one file. The
 * handler, watcher, tasks and callbacks are each given this instance.
 */
package com.torberio.fontsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.FailureInfo;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.CloudFontCallBack;
import com.torberio.fontsdk.download.DownloadManager;

import java.io.File;
import java.util.Timer;

/**
 * 预览：把 TextView 中输入的文字以云端字体显示，云端字体按 url 缓存在 FontSdkConfig.cloudDir
 */
public final class FontPreviewer {

	PreviewLoadHandler handler = new PreviewLoadHandler(this);
	Context context;
	TextView previewView;
	private Font font;
	/**
	 * Timer(true) runs its tasks on one daemon thread, not on the main thread, and does not keep
	 * the process alive.
	 */
	private Timer timer = new Timer(true);
	private DelayedLoadTask pendingTask;

	public FontPreviewer(Context context, TextView previewView) {
		this.context = context;
		this.previewView = previewView;
		previewView.addTextChangedListener(new FontSearchTextWatcher(this));
	}

	public void setFont(Font font) {
		this.font = font;
		refreshPreview();
	}

	/**
	 * 输入停顿 500 毫秒后再加载，期间的新输入取消上一次
	 */
	void refreshPreview() {
		if (font == null) {
			return;
		}
		// cancel stops a task that has not yet run. Example: three keystrokes 200 ms apart
		// schedule three tasks and cancel the first two, so only the last one loads, 500 ms after
		// the final keystroke.
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		pendingTask = new DelayedLoadTask(this, font.getFontKey());
		timer.schedule(pendingTask, 500);
	}

	void loadPreview(String fontKey) {
		String text = previewView.getText().toString();
		// Only the text goes through Uri.encode; the app key and font key are appended as they
		// are.
		String url = "http://cdn5.fontservice.example/cdndata/sdkapi/cloudFont?app_key="
				+ FontCenter.APP_APPKEY + "&font_key=" + fontKey + "&text=" + Uri.encode(text);
		new TypefaceLoadTask(this, font, url, new PreviewTypefaceCallBack(this, text)).execute();
	}

	String downloadFontFile(Font font, String url) {
		String path = cloudFile(url);
		// Gives an empty string rather than null when the file is not cached yet.
		return new File(path).exists() ? path : "";
	}

	void loadFallback(Font font, String url, CloudFontCallBack callBack) {
		String file = cloudFile(url);
		DownloadManager.getInstance(context).download(url, file,
				new FontFileDownloadCallBack(this, font, url, file, callBack));
	}

	void loadDownloadedFont(Font font, String url, String file, CloudFontCallBack callBack) {
		// Any exception, including one from logging after onSuccess has already run, becomes
		// failure code 101.
		try {
			callBack.onSuccess(Typeface.createFromFile(file));
			FontSdkLogger.logCloudFont(context, font);
		} catch (Exception e) {
			callBack.onFailure(new FailureInfo(101, e.getMessage()));
		}
	}

	private String cloudFile(String url) {
		return FontSdkConfig.cloudDir + FontDownloadTask.getMD5Pass(url) + ".ttf";
	}
}
