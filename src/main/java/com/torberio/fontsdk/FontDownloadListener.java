/*
 * Bridges download engine events to the caller's FontDownloadCallBack and the SDK logger. Each
 * event except onPrepare reads the Font from the download item's tag and reports by its font key.
 * onComplete also adds the font to FontCenter's shared static allList before passing the saved
 * local path to the callback. onFailure turns the numeric code into a readable message with
 * getErrorMsg.
 */
package com.torberio.fontsdk;

import android.content.Context;

import com.torberio.download.core.DownloadItem;
import com.torberio.download.core.DownloadListener;
import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.FontDownloadCallBack;

final class FontDownloadListener implements DownloadListener {

	private FontDownloadCallBack downloadCallBack;
	private Context context;
	private Font font;

	FontDownloadListener(FontCenter fontCenter,
			FontDownloadCallBack downloadCallBack, Context context, Font font) {
		this.downloadCallBack = downloadCallBack;
		this.context = context;
		this.font = font;
	}

	@Override
	public void onWait(DownloadItem task) {
		// The font comes from the item's tag rather than the constructor's font, so each event
		// reports the font that item was queued with.
		Font font = (Font) task.getTag();
		downloadCallBack.waited(font.getFontKey());
		FontSdkLogger.logDownloadFontWait(context, font.getFontKey());
	}

	@Override
	public void onProgress(DownloadItem task) {
		Font font = (Font) task.getTag();
		downloadCallBack.onUpgrade(font.getFontKey(), task.getTotalSize(), task.getDownloadedSize());
	}

	@Override
	public void onFailure(FontDownloadTask queue, DownloadItem task, int code) {
		Font font = (Font) task.getTag();
		downloadCallBack.onFailed(font.getFontKey(), code,
				getErrorMsg(code));
		FontSdkLogger.logDownloadFontFailed(context, font.getFontKey());
	}

	@Override
	public void onPause(FontDownloadTask queue, DownloadItem task) {
		Font font = (Font) task.getTag();
		downloadCallBack.paused(font.getFontKey());
		FontSdkLogger.logDownloadFontPaused(context, font.getFontKey());
	}

	@Override
	public void onCancel(FontDownloadTask queue, DownloadItem task) {
		Font font = (Font) task.getTag();
		downloadCallBack.canceled(font.getFontKey());
		FontSdkLogger.logDownloadFontCancel(context, font.getFontKey());
	}

	@Override
	public void onComplete(FontDownloadTask queue, DownloadItem task) {
		Font font = (Font) task.getTag();
		// Recorded in the shared list before the callback fires, so code reacting to onSuccessed
		// already sees the font there.
		FontCenter.allList.add(font);
		String localPath = task.getLocalPath();
		downloadCallBack.onSuccessed(font.getFontKey(), localPath);
		FontSdkLogger.logDownloadFontSuccess(context, font.getFontKey());
	}

	@Override
	public void onPrepare() {
		// onPrepare receives no download item, so it can only log the font given at construction.
		FontSdkLogger.logDownloadFontPrepare(context, font.getFontKey());
	}
	
	/**
	 * Maps download failure codes 1 to 6 to fixed messages; for example code 3 gives "cannot get
	 * file length", and any other code, such as 0 or 7, keeps "Unknow".
	 */
	private String getErrorMsg(int code) {
		String errorMsg = "Unknow";
		switch (code) {
		case 1:
			errorMsg = "connect out time";
			break;
		case 2:
			errorMsg = "connect failed";
			break;
		case 3:
			errorMsg = "cannot get file length";
			break;
		case 4:
			errorMsg = "processing failed";
			break;
		case 5:
			errorMsg = "end task exception";
			break;
		case 6:
			errorMsg = "IllegalArgumentException";
			break;
		default:
			break;
		}
		return errorMsg;
	}
}
