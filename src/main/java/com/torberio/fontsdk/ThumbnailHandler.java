/*
 * Delivers thumbnail results to a ThumbnailCallBack on the looper it is built with. FontCenter
 * builds it on the main looper, so callbacks run on the UI thread.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torberio.fontsdk.callback.ThumbnailCallBack;

import java.util.Map;

final class ThumbnailHandler extends Handler {

	/**
	 * msg.obj must be a Map. what -1 passes errormsg to onFailed and 0 passes typeface to
	 * onSuccessed. Other codes and a null callback do nothing.
	 */
	@Override
	public final void handleMessage(Message msg) {
		Map map = (Map) msg.obj;
		ThumbnailCallBack callback = (ThumbnailCallBack) map.get("callback");
		String fontId = (String) map.get("fontid");
		switch (msg.what) {
		case -1:
			String errormsg = (String) map.get("errormsg");
			if(callback != null){
				callback.onFailed(fontId,errormsg);
			}
			break;
		case 0:
			Typeface typeface = (Typeface) map.get("typeface");
			if(callback != null){
				callback.onSuccessed(fontId,typeface);
			}
			break;
		}
	}

	ThumbnailHandler(Looper mainLooper) {
		super(mainLooper);
	}

}
