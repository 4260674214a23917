/*
 * Holds the SDK's static, reassignable settings: network type, connection and read timeouts in
 * milliseconds, buffer size and directories.
 */
package com.torberio.fontsdk;

import com.torberio.download.FontDownloadTask;

/**
 * 该类用与配置字体sdk文件目录等
 */
public final class FontSdkConfig {

	/**
	 * 网络类型，见 FontDownloadTask.getNetworkType：-1 无网络，3、4 经 wap 代理
	 */
	public static int networkType = -1;

	/**
	 * 链接过期时间
	 */
	public static int connectTimeout = 30000;

	/**
	 * 读取数据时间
	 */
	public static int readTimeout = 30000;

	/**
	 * 缓冲区大小
	 */
	public static int bufferSize = 1024 * 8;
	
	/**
	 * 根目录
	 */
	public static String rootDir = FontDownloadTask.getExternalStoragePath()
			+ "/yiziyun/";

	/**
	 * 字体目录
	 */
	public static String fontDir = FontDownloadTask.getExternalStoragePath()
			+ "/font/";

	/**
	 * 缓存目录
	 */
	public static String cacheDir = rootDir + "cache/";

	/**
	 * Like cacheDir, these are built from rootDir once when the class initialises, so assigning
	 * rootDir later does not change them.
	 */
	public static String appDir = rootDir + "/app/";
	public static String cloudDir = rootDir + "/cloud/";

	/**
	 * 云端字体缓存集合名称
	 */
	public static String cloudCacheName;

	/**
	 * Given no value here, so it stays null until something assigns it.
	 */
	public static String tempDir;

	static {
		cloudCacheName = "cloud_cache";
	}
}
