/*
 * Runs font downloads on a fixed pool of three threads, whose waiting queue orders runnables by
 * their Comparable order instead of by arrival. It also holds stateless static helpers: MD5 hex
 * digests, storage and network checks, the device id, the form body for posts, quiet closing and
 * JSON parsing. parseFont turns one JSON object into a Font, and toFonts applies it across an
 * array and filters the results. fetchFonts and parseCategoryList both feed their arrays through
 * toFonts.
 */
package com.torberio.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.torberio.fontsdk.FontSdkConfig;
import com.torberio.fontsdk.bean.Category;
import com.torberio.fontsdk.bean.Font;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue that font downloads run on, higher priority first (its tasks are Comparable), and the
 * sdk's static helpers.
 */
public final class FontDownloadTask {

	/**
	 * Core and maximum size are both 3, so the first three tasks start at once whatever their
	 * priority, and only later ones wait in the queue. The queue is unbounded, so execute never
	 * rejects a task for fullness. A runnable that has to wait must be Comparable, or
	 * PriorityBlockingQueue throws ClassCastException.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60,
			TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * @return true when the task was still waiting and will not run
	 */
	public boolean remove(Runnable task) {
		// ThreadPoolExecutor.remove only takes a task out of the waiting queue; a running or
		// finished task gives false.
		return executor.remove(task);
	}

	/**
	 * Each of the 16 digest bytes becomes two lowercase hex digits, so the result is always 32
	 * characters. b & 0xff turns a byte of -1 into 255, which prints as ff. Null text throws
	 * NullPointerException.
	 */
	public static String getMD5Pass(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return -1 no network, 1 wifi, 2 mobile, 3 and 4 mobile through a wap proxy
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// String.valueOf turns a missing extra info into "null", which matches neither test and
		// gives 2. ctwap is checked first because it also ends in wap and would otherwise give 3.
		String apn = String.valueOf(info.getExtraInfo()).toLowerCase();
		if (apn.startsWith("ctwap")) {
			return 4;
		}
		return apn.endsWith("wap") ? 3 : 2;
	}

	public static String getDeviceKey(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The form body that HttpClientHelper.postData sends.
	 */
	public static byte[] buildRequestBody(Context context, String data) throws IOException {
		// Example: data {"a":1} becomes data=%7B%22a%22%3A1%7D, and a space becomes +.
		return ("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8);
	}

	public static void closeQuietly(Closeable closeable) {
		// Accepts null so that finally blocks can pass a stream that never opened; failures in
		// close are swallowed.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads a font in the JSON of the server lists and .meta files; null when it is not a font.
	 */
	public static Font parseFont(String json) {
		try {
			// Malformed JSON gives null instead of an exception, as does a valid object without
			// fontIdNo.
			return parseFont(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	private static Font parseFont(JSONObject json) {
		if (json == null || !json.has("fontIdNo")) {
			return null;
		}
		Font font = new Font();
		// The opt reads fill in defaults: missing strings become empty, numbers 0, booleans false
		// and aliases null.
		font.setFontId(json.optString("id"));
		font.setFontKey(json.optString("fontIdNo"));
		font.setFontName(json.optString("name"));
		font.setFontSize(json.optLong("zipSize"));
		font.setUserName(json.optString("userName"));
		font.setDownloadUr(json.optString("zipUrl"));
		font.setBackUpUrl(json.optString("backupUrl"));
		font.setThumbnailUrl(json.optString("preview"));
		font.setHot(json.optBoolean("hot"));
		font.setNew(json.optBoolean("new"));
		font.setLauguage(json.optString("lau"));
		font.setDownloadDate(json.optLong("dlDate"));
		font.setFontLocalPath(json.optString("origPath"));
		font.setZhLocalPath(json.optString("zhLocalPath"));
		font.setEnLocalPath(json.optString("enLocalPath"));
		// The default is computed on every call, even when the key is present. It is cacheDir plus
		// the MD5 of the preview url plus .dat, so fonts with the same preview url share one file.
		font.setThumbnailLocalPath(json.optString("thumbnailLocalPath", FontSdkConfig.cacheDir
				+ getMD5Pass(font.getThumbnailUrl()) + ".dat"));
		font.setPkgName(json.optString("packageName"));
		font.setJumpType(json.optInt("jumpType"));
		font.setFontSdkSupport(json.optInt("ft_sdk_support"));
		font.setAliases(json.optJSONArray("aliases"));
		font.setPreviewTextTTFUrl(json.optString("preview_text_ttf"));
		font.setFlag(json.optString("flag"));
		return font;
	}

	/**
	 * @param includeAll false keeps only the fonts with ft_sdk_support
	 */
	public static List<Font> fetchFonts(String data, boolean includeAll) throws JSONException {
		// Unlike parseFont, text that is not a JSON array throws JSONException to the caller.
		return toFonts(new JSONArray(data), includeAll);
	}

	private static ArrayList<Font> toFonts(JSONArray array, boolean includeAll) {
		ArrayList<Font> fonts = new ArrayList<Font>();
		// A null array gives an empty list; entries that are not objects, or that lack fontIdNo,
		// are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			Font font = parseFont(array.optJSONObject(i));
			// A missing ft_sdk_support reads as 0, so without includeAll such a font is dropped.
			if (font != null && (includeAll || font.getFontSdkSupport() == 1)) {
				fonts.add(font);
			}
		}
		return fonts;
	}

	public static List<Category> parseCategoryList(String data) throws JSONException {
		JSONArray array = new JSONArray(data);
		List<Category> categories = new ArrayList<Category>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws on a non-object entry and fails the whole list. Category fonts
			// pass includeAll as true, so no support filter applies to them.
			JSONObject json = array.getJSONObject(i);
			categories.add(new Category(json.optString("id"), json.optString("name"),
					toFonts(json.optJSONArray("fonts"), true)));
		}
		return categories;
	}
}
