package com.torberio.fontsdk.task;

import com.torberio.fontsdk.FontCenter;

/**
 * Adds the downloaded fonts that FontCenter's list lacks.
 */
public class LocalFontSyncTask extends Thread {

	@Override
	public void run() {
		for (Object font : FontCenter.getInstance().getDownloadedFonts()) {
			synchronized (FontCenter.allList) {
				if (!FontCenter.allList.contains(font)) {
					FontCenter.allList.add(font);
				}
			}
		}
	}
}
