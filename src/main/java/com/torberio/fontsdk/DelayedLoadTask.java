/*
 * When the timer fires, hands the font key to the previewer's handler as a what-1 message, so the
 * load runs on the handler's thread.
 */
package com.torberio.fontsdk;

import android.os.Message;

import java.util.TimerTask;

final class DelayedLoadTask extends TimerTask {

	private FontPreviewer owner;
	private String fontKey;

	DelayedLoadTask(FontPreviewer previewer, String fontKey) {
		owner = previewer;
		this.fontKey = fontKey;
	}

	@Override
	public final void run() {
		Message message = owner.handler.obtainMessage();
		message.what = 1;
		message.obj = fontKey;
		owner.handler.sendMessage(message);
	}

}
