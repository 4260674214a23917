/*
 * Forwards font-pack change broadcasts to the FontPackChangeFontCallBack held by
 * FontPackCallBackHolder, passing it the font file path and package name taken from the intent.
 */
package com.torberio.fontsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torberio.fontsdk.FontCenter;
import com.torberio.fontsdk.FontPackCallBackHolder;
import com.torberio.fontsdk.callback.FontPackChangeFontCallBack;

public class FontPackChangeFontBroadcasrReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// 字体包换字体的监听
		FontPackChangeFontCallBack fontPackChangeFontCallBack = FontPackCallBackHolder.getInstance().getFontPackChangeFontCallBack();		
		if(null == fontPackChangeFontCallBack)
			return;
		
		// The expected action depends on the app key, e.g. key "abc" gives "CHANGE_FONT_abc". If
		// no callback is registered or the action differs, nothing happens.
		String action = "CHANGE_FONT_" + FontCenter.getInstance().getAPP_APPKEY();
		if(!action.equals(intent.getAction()))
			return;
		
		// Extras that are absent are passed on as empty strings rather than null.
		String filePath = "";
		String packageName = "";
		if(intent.hasExtra("CHANGE_FONT_FILE")){
			filePath = intent.getStringExtra("CHANGE_FONT_FILE");
		}
		
		if(intent.hasExtra("CHANGE_FONT_PACKAGE")){
			packageName = intent.getStringExtra("CHANGE_FONT_PACKAGE");
		}
		
		fontPackChangeFontCallBack.changeFont(filePath,packageName);
		
	}

}
