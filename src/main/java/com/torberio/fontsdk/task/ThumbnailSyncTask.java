/*
 * Thread that calls loadThumbnail for each downloaded font in turn. An exception for one font is
 * printed, and the loop goes on with the next font.
 */
package com.torberio.fontsdk.task;

import com.torberio.fontsdk.FontCenter;
import com.torberio.fontsdk.bean.Font;

/**
 * Fetches the thumbnails that the downloaded fonts lack.
 */
public class ThumbnailSyncTask extends Thread {

	@Override
	public void run() {
		FontCenter center = FontCenter.getInstance();
		for (Object item : center.getDownloadedFonts()) {
			try {
				center.loadThumbnail((Font) item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
