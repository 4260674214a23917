/*
 * Appends one JSON line per event to text files in the app's files directory: fontlog.txt gets
 * download state changes for a font, and timelog.txt gets an apply duration. Every record carries
 * the device id and the app key, and times are stored in whole seconds.
 */
package com.torberio.fontsdk;

import android.content.Context;

import com.torberio.download.FontDownloadTask;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于统计相关日志
 */
public final class FontLogger {
	private static String timeLogPath;

	private static String fontLogPath;

	/**
	 * Fills the fields that the getters return; until this runs they return null. The record
	 * methods build their paths from the context themselves and do not use these fields.
	 */
	protected static void initPaths(Context context) {
		timeLogPath = context.getFilesDir() + "/timelog.txt";
		fontLogPath = context.getFilesDir() + "/fontlog.txt";
	}

	public static String getTimeLogPath() {
		return timeLogPath;
	}

	public static String getFontLogPath() {
		return fontLogPath;
	}

	static void recordApplyTime(Context context, long startTime, long endTime) {
		// Integer division truncates to seconds: 1500 ms and 4200 ms become 1 and 4, so apply_time
		// is 3.
		long start_time = startTime / 1000;
		long end_time = endTime / 1000;
		String path = context.getFilesDir() + "/timelog.txt";

		JSONObject json = new JSONObject();
		try {
			json.put("deviceid", SdkConfig.deviceId);
			json.put("channel_mark", FontCenter.APP_APPKEY);
			json.put("start_time", start_time);
			json.put("end_time", end_time);
			json.put("apply_time", end_time - start_time);
			json.put("state", 1);
		} catch (JSONException e) {
			// A failed put is only printed, and the line is still written with the keys added
			// before it.
			e.printStackTrace();
		}

		appendLine(path, json.toString());
	}

	static void recordFontState(Context context, String fontKey, int state,
			long timeMillis) {
		long time = timeMillis / 1000;
		String path = context.getFilesDir() + "/fontlog.txt";

		JSONObject json = new JSONObject();
		try {
			json.put("deviceid", SdkConfig.deviceId);
			json.put("channel_mark", FontCenter.APP_APPKEY);
			json.put("ft_id", fontKey);
			json.put("time", time);
			json.put("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		appendLine(path, json.toString());
	}

	/**
	 * Opens the file in append mode, so earlier lines are kept and each call adds one
	 * CRLF-terminated line.
	 */
	private static void appendLine(String path, String line) {
		FileWriter filerWriter = null;
		try {
			File file = new File(path);
			if (!file.exists())
				file.createNewFile();
			filerWriter = new FileWriter(file, true);
			filerWriter.write(line + "\r\n");
			filerWriter.flush();
			filerWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This also runs when the FileWriter constructor threw and the writer is still null.
			FontDownloadTask.closeQuietly(filerWriter);
		}
	}
}
