/*
 * Receives the result of a font file download for the previewer. On success it asks the previewer
 * to load the downloaded file, passing back the font, URL, file path and callback captured at
 * construction. On failure it reports code 102 with the exception message and logs cloud status 1.
 * Start, progress and file-handling events do nothing.
 */
package com.torberio.fontsdk;

import com.torberio.fontsdk.bean.FailureInfo;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.CloudFontCallBack;
import com.torberio.fontsdk.callback.FileDownloadCallBack;

final class FontFileDownloadCallBack implements FileDownloadCallBack{

	private FontPreviewer owner;
	private Font remoteFont;
	private String downloadUrl;
	private String downloadFile;
	private CloudFontCallBack callBack;
	
	FontFileDownloadCallBack(FontPreviewer previewer,Font remoteFont,String downloadUrl,String downloadFile,CloudFontCallBack fontCallBack){
		owner = previewer;
		this.remoteFont = remoteFont;
		this.downloadUrl = downloadUrl;
		this.downloadFile = downloadFile;
		callBack = fontCallBack;
	}
	
	@Override
	public void onStart() {

		
	}

	@Override
	public void onLoading(long count, long current) {
		
	}

	@Override
	public void onSuccess(String t) {
		owner.loadDownloadedFont(remoteFont, downloadUrl, downloadFile, callBack);
	}

	@Override
	public void onFailure(Throwable t) {
		callBack.onFailure(new FailureInfo(102,t.getMessage()));
		FontSdkLogger.logCloudStatus(owner.context, 1);
		
	}
	
	@Override
	public void handleFile(String file) {
		
		
	}

}
