/*
 * Runs on its own thread to load a font's thumbnail through FontCenter and then build a Typeface
 * from the resulting file. The result goes back through FontCenter.mHandler as a Message whose obj
 * is a map holding the callback and the font key. what is 0 with a typeface on success and -1 with
 * the exception text when loading threw. A missing, empty or unreadable file still counts as
 * success and yields Typeface.DEFAULT.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;
import android.os.Message;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.ThumbnailCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class ThumbnailLoader extends Thread {
	private final String variant;
	private final Font font;
	private final ThumbnailCallBack callback;
	private FontCenter fontCenter;

	ThumbnailLoader(FontCenter fontCenter, String variant, final Font font,
			final ThumbnailCallBack callback) {
		super();
		this.fontCenter = fontCenter;
		this.variant = variant;
		this.font = font;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			// A null variant selects the font's own thumbnail. Otherwise the variant-specific load
			// runs, and the file for that variant is looked up below.
			if (variant == null) {
				fontCenter.loadThumbnail(font);
			} else {
				fontCenter.loadThumbnail(variant, font);
			}
		} catch (Exception e) {
			e.printStackTrace();

			Message msg = new Message();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("callback", callback);
			map.put("fontid", font.getFontKey());
			map.put("errormsg", e.toString());
			msg.obj = map;
			msg.what = -1;
			FontCenter.mHandler.sendMessage(msg);
			// Returning here keeps the failure message from being followed by a success message.
			return;
		}

		String fontPath = null;
		if (variant == null) {
			fontPath = font.getThumbnailLocalPath();
		} else {
			// The variant file name is the MD5 of the font id joined with the variant, plus
			// ".dat", inside the SDK cache directory.
			fontPath = FontSdkConfig.cacheDir
					+ FontDownloadTask.getMD5Pass(font.getFontId() + variant) + ".dat";
		}

		Typeface tf = null;
		if (fontPath != null && !"".equals(fontPath)) {
			File file = new File(fontPath);
			// A zero-length file is skipped, so it falls through to the default typeface.
			if (file.exists() && file.length() != 0) {
				try {
					tf = Typeface.createFromFile(fontPath);
				} catch (Exception e) {
					e.printStackTrace();
					tf = Typeface.DEFAULT;
				}
			}
		}

		if (tf == null) {
			tf = Typeface.DEFAULT;
		}

		Message msg = new Message();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("callback", callback);
		map.put("typeface", tf);
		map.put("fontid", font.getFontKey());
		msg.obj = map;
		msg.what = 0;
		FontCenter.mHandler.sendMessage(msg);
	}
}
