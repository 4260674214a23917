/*
 * Holds process-wide mutable defaults as static fields: network type, 30-second timeouts, an 8 KB
 * buffer, and folders derived from the external storage path.
 */
package com.torberio.fontsdk;

import com.torberio.download.FontDownloadTask;

public final class SdkConfig {

	public static int networkType = -1;
	public static int connectTimeout = 30 * 1000;
	public static int readTimeout = 30 * 1000;
	public static int bufferSize = 8192;
	public static String fontFolder = FontDownloadTask.getExternalStoragePath() + "/font/";
	public static String cacheFolder = fontFolder + "cache/";
	static String appFolder = fontFolder + "/app/";
	/**
	 * initFontCenter replaces this with the TelephonyManager value.
	 */
	static String deviceId = "00000000000000";
	
}
