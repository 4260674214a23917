/*
 * Text watcher that refreshes the previewer's preview when characters are typed into the preview
 * text.
 */
package com.torberio.fontsdk;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 预览文字输入监听
 * 
 *
 */
final class FontSearchTextWatcher implements TextWatcher {

	private FontPreviewer owner;

	FontSearchTextWatcher(FontPreviewer previewer) {
		owner = previewer;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// count is the number of characters inserted, so pure deletions, where it is 0, do not
		// trigger a refresh.
		if (count > 0) {
			owner.refreshPreview();
		}
	}

}
