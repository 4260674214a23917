/*
 * Handler that turns what-1 messages into a preview load for the font key in obj and ignores every
 * other code.
 */
package com.torberio.fontsdk;

import android.os.Handler;
import android.os.Message;

/**
 * 预览字体加载handler
 * 
 *
 */
final class PreviewLoadHandler extends Handler {

	private FontPreviewer owner;

	PreviewLoadHandler(FontPreviewer previewer) {
		owner = previewer;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			owner.loadPreview((String) msg.obj);
			break;
		default:
			break;
		}
	}
}
