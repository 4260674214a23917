/*
 * Loads the font list from a URL, keeps the cached reply for 24 hours, and turns the JSON "data"
 * field into Font objects through fetchFonts, passing includeAll through unchanged. An empty or
 * missing list, or any parsing failure, deletes the cache so the next load goes back to the
 * network.
 */
package com.torberio.fontsdk.loader;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkLogger;
import com.torberio.fontsdk.bean.Font;

import java.util.List;

import org.json.JSONObject;

public final class FontListLoader extends BaseLoader {
    
    private boolean includeAll=false;
    public FontListLoader(final Context context, final String url,boolean includeAll) {
    	this.includeAll=includeAll;
        this.context = context;
        this.url = url;
        this.fileName = FontDownloadTask.getMD5Pass(url) + "fontlist" + ".dat"; // 缓存头文件名，由URL推出
        // 86400000 ms = 24 × 60 × 60 × 1000, one day.
        this.cacheTime = 86400000L; // 缓存时间
    }

    
    @Override
    public final void parseResponse(byte[] in) {
        try {
            String response = new String(in, "UTF-8");
            JSONObject rootObj = new JSONObject(response);
            String data = rootObj.getString("data");
            List<Font> fonts = FontDownloadTask.fetchFonts(data,includeAll);
            // Result "1" is logged once data is parsed, even when the list then proves empty and
            // obj is left null.
            FontSdkLogger.logGetFontList(this.context, "1");
            
            if (fonts == null || fonts.size() == 0) { // 为了检查 fonts该字段
                deleteCache();
            }
            this.obj = fonts;
            
            if (fonts == null || fonts.size() == 0) {
                this.obj = null;
                deleteCache();
            }
            
        } catch (Exception e) {
            deleteCache();
            recordError(e.toString());
            e.printStackTrace();
        }
        
    }
    
    @Override
	public final void recordError(String msg) {
		FontSdkLogger.logGetFontList(context, "2");
		this.errorMsg = msg;
	}
}
