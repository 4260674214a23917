/*
 * Downloads a font file through the previewer on a background thread. On the UI thread it then
 * builds a Typeface from the returned path and hands it to the callback. An empty path, a null
 * typeface or an exception while creating it send the request to the previewer's loadFallback with
 * the same font, URL and callback.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.CloudFontCallBack;

import java.io.File;

final class TypefaceLoadTask extends AsyncTask<Object, Object, Object> {

	private FontPreviewer owner;
	private Font font;
	private String url;
	private CloudFontCallBack callback;

	TypefaceLoadTask(FontPreviewer previewer, Font font, String url,
			CloudFontCallBack fontCallBack) {
		owner = previewer;
		this.font = font;
		this.url = url;
		this.callback = fontCallBack;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return owner.downloadFontFile(font, url);
	}

	@Override
	protected final void onPostExecute(Object result) {
		String fontFilePath = (String) result;
		if (!TextUtils.isEmpty(fontFilePath)) {
			File file = new File(fontFilePath);
			if (file.exists()) {
				Typeface typeface = null;
				try {
					typeface = Typeface.createFromFile(fontFilePath);
					// Logged as a cache use as soon as createFromFile returns, before the null
					// check.
					FontSdkLogger.logUseCache(owner.context);
					if (typeface == null) {
						owner.loadFallback(font, url, callback);
					} else {
						callback.onSuccess(typeface);
					}
				} catch (Exception e) {
					owner.loadFallback(font, url, callback);
				}
			}
		} else {
			owner.loadFallback(font, url, callback);
		}
	}
}
