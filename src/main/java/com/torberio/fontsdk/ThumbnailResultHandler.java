/*
 * Handler that unpacks the map messages posted by thumbnail loading. what -1 goes to the
 * callback's onFailed with the error text, what 0 goes to onSuccessed with the typeface, and other
 * codes are ignored.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torberio.fontsdk.callback.ThumbnailCallBack;

import java.util.Map;

final class ThumbnailResultHandler extends Handler {

	/**
	 * Runs handleMessage on the given looper; with the main looper, callbacks reach the UI thread.
	 */
	ThumbnailResultHandler(Looper mainLooper) {
		super(mainLooper);
	}

	@Override
	public final void handleMessage(Message msg) {
		@SuppressWarnings("unchecked")
		Map<Object, Object> data = (Map<Object, Object>) msg.obj;
		ThumbnailCallBack callback = (ThumbnailCallBack) data.get("callback");

		// Both message kinds carry the font key under "fontid".
		String fontid = (String) data.get("fontid");
		switch (msg.what) {
		case -1:
			callback.onFailed(fontid, (String) data.get("errormsg"));
			break;
		case 0:
			if (callback != null) {
				callback.onSuccessed(fontid,
						(Typeface) data.get("typeface"));
			}
			break;
		default:
			break;
		}
	}
}
