/*
 * Background thread that has FontCenter load a font's thumbnail, plain or for a variant, then
 * builds a Typeface from the resulting file and posts it to FontCenter.mHandler. Each result is a
 * map message. what 0 carries the callback, the typeface and the font key. what -1 carries the
 * callback, the font key and the exception text when loading throws. A missing, empty or
 * unreadable file yields Typeface.DEFAULT rather than an error.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;
import android.os.Message;
import android.text.TextUtils;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.ThumbnailCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class ThumbnailLoadThread extends Thread {
	private String variant;
	private Font font;
	private ThumbnailCallBack callback;
	private FontCenter center;

	ThumbnailLoadThread(FontCenter fontCenter, String variant, Font font,
			ThumbnailCallBack callback) {
		center = fontCenter;
		this.variant = variant;
		this.font = font;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			if (TextUtils.isEmpty(variant)) {
				center.loadThumbnail(font);
			} else {
				center.loadThumbnail(variant, font);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After this failure message the thread returns, so no success message follows.
			Message message = new Message();
			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("callback", callback);
			data.put("fontid", font.getFontKey());
			data.put("errormsg", e.toString());
			message.obj = data;
			message.what = -1;
			FontCenter.mHandler.sendMessage(message);
			return;
		}
		String fileName;
		if (TextUtils.isEmpty(variant)) {
			fileName = font.getThumbnailLocalPath();
		} else {
			// Variant files are looked up in cacheDir under the MD5 of the font id joined with the
			// variant, plus ".dat".
			fileName = FontSdkConfig.cacheDir
					+ FontDownloadTask.getMD5Pass(font.getFontId() + variant)
					+ ".dat";
		}
		Typeface typeface = null;
		if (fileName != null && !"".equals(fileName)) {
			File file = new File(fileName);
			// A zero-length file is treated like a missing one and falls through to the default
			// typeface.
			if (file.exists() && file.length() != 0) {
				try {
					typeface = Typeface.createFromFile(fileName);
				} catch (Exception e) {
					e.printStackTrace();
					typeface = Typeface.DEFAULT;
				}
			}
		}
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		Message message = new Message();
		Map<Object, Object> data = new HashMap<Object, Object>();
		data.put("callback", callback);
		data.put("typeface", typeface);
		data.put("fontid", font.getFontKey());
		message.obj = data;
		message.what = 0;
		FontCenter.mHandler.sendMessage(message);
	}
}
