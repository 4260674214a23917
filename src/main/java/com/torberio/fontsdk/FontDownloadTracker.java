/*
 * Turns download events for one font into calls on a FontDownloadCallBack, passing the font's key,
 * and logs a numbered state with the current time through FontLogger.recordFontState for each
 * event except progress. Each per-task event reads the font from the DownloadItem's tag, so the
 * tag must be a Font or the cast throws. Only onPrepare, which receives no item, uses the font
 * given to the constructor. The states logged are 0 for prepare, 1 for wait, 3 for pause, 4 for
 * cancel, 5 for complete and 6 for failure.
 */
package com.torberio.fontsdk;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.download.core.DownloadItem;
import com.torberio.download.core.DownloadListener;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.FontDownloadCallBack;

final class FontDownloadTracker implements DownloadListener {
	private final FontDownloadCallBack callback;
	private final Font font;
	private final Context context;

	/**
	 * The fontCenter argument is accepted but not stored.
	 */
	FontDownloadTracker(final FontCenter fontCenter,
			final FontDownloadCallBack callback, Context context, Font font) {
		super();
		this.callback = callback;
		this.context = context;
		this.font = font;
	}

	@Override
	public final void onWait(final DownloadItem task) {
		Font font = (Font) task.getTag();
		callback.waited(font.getFontKey());

		FontLogger.recordFontState(context, font.getFontKey(),
				1, System.currentTimeMillis());
	}

	@Override
	public final void onComplete(final FontDownloadTask queue, final DownloadItem task) {
		Font font = (Font) task.getTag();

		// The font joins FontCenter.allList before the caller hears of success, so a callback that
		// reads the list already sees it.
		FontCenter.allList.add(font);
		callback.onSuccessed(font.getFontKey(), task.getLocalPath());

		FontLogger.recordFontState(context, font.getFontKey(),
				5, System.currentTimeMillis());
	}

	@Override
	public final void onProgress(final DownloadItem task) {
		Font font = (Font) task.getTag();
		// Progress is only forwarded and not logged, so the log file does not grow with each
		// chunk.
		callback.onUpgrade(font.getFontKey(), task.getTotalSize(),
				task.getDownloadedSize());
	}

	@Override
	public final void onPrepare() {
		FontLogger.recordFontState(context, font.getFontKey(),
				0, System.currentTimeMillis());
	}

	@Override
	public final void onPause(final FontDownloadTask queue, final DownloadItem task) {
		Font font = (Font) task.getTag();
		callback.paused(font.getFontKey());

		FontLogger.recordFontState(context, font.getFontKey(),
				3, System.currentTimeMillis());
	}

	@Override
	public final void onFailure(final FontDownloadTask queue, final DownloadItem task,
			final int errorCode) {
		Font font = (Font) task.getTag();
		// Codes outside 1 to 6 keep this text while still passing the raw code to onFailed.
		String error = "Unknow";

		switch (errorCode) {
		case 2:
			error = "connect failed";
			break;
		case 1:
			error = "connect out time";
			break;
		case 3:
			error = "cannot get file length";
			break;
		case 4:
			error = "processing failed";
			break;
		case 5:
			error = "end task exception";
			break;
		case 6:
			error = "IllegalArgumentException";
			break;
		}

		callback.onFailed(font.getFontKey(), errorCode, error);
		FontLogger.recordFontState(context, font.getFontKey(),
				6, System.currentTimeMillis());
	}

	@Override
	public final void onCancel(final FontDownloadTask queue, final DownloadItem task) {
		Font font = (Font) task.getTag();
		callback.canceled(font.getFontKey());

		FontLogger.recordFontState(context, font.getFontKey(),
				4, System.currentTimeMillis());
	}
}
