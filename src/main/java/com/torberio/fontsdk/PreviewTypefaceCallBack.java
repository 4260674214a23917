/*
 * Puts a loaded typeface on the preview view only if the view still shows the text the load began
 * with. If the text has changed meanwhile, it starts a fresh preview instead, and failures are
 * ignored.
 */
package com.torberio.fontsdk;

import android.graphics.Typeface;

import com.torberio.fontsdk.bean.FailureInfo;
import com.torberio.fontsdk.callback.CloudFontCallBack;

final class PreviewTypefaceCallBack implements CloudFontCallBack{

	private FontPreviewer owner;
	private String expectedText;
	
	PreviewTypefaceCallBack(FontPreviewer previewer,String expectedText){
		owner = previewer;
		this.expectedText = expectedText;
	}
	
	@Override
	public void onSuccess(Typeface typeface) {
		String currentText = owner.previewView.getText().toString();
		if(expectedText.equals(currentText)){
			owner.previewView.setTypeface(typeface);			
		}else{
			owner.refreshPreview();
		}
	}

	@Override
	public void onFailure(FailureInfo failureInfo) {
	
	}

}
