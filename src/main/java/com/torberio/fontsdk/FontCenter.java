/*
 * Serves as the SDK's process-wide entry point for fonts. initFontCenter must run first: it builds
 * the singleton that getInstance returns, sets log paths, network type and device id, and
 * registers a receiver for the change-font broadcast tied to the app key. Font lists come from
 * server loaders that report to an IHttpCallBack. getFonts merges those lists with fonts already
 * on disk, found by reading the first line of each metadata file under the font folder. Font
 * downloads are queued on the shared core DownloadManager, keyed by download URL. The external
 * font manager app is launched with request code 1, and its answer comes back through
 * onActivityResult. The static allList is shared state: getFonts rebuilds it, onActivityResult
 * updates or appends to it, and getFontById searches it first.
 */
package com.torberio.fontsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torberio.download.FontDownloadTask;
import com.torberio.downloader.core.DownloadManager;
import com.torberio.downloader.core.DownloadTask;
import com.torberio.downloader.core.factory.DownloadTaskFactory;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.bean.Parameter;
import com.torberio.fontsdk.callback.FileDownloadCallBack;
import com.torberio.fontsdk.callback.FontDownloadCallBack;
import com.torberio.fontsdk.callback.IHttpCallBack;
import com.torberio.fontsdk.callback.OnResult;
import com.torberio.fontsdk.callback.ThumbnailCallBack;
import com.torberio.fontsdk.loader.BaseLoader;
import com.torberio.fontsdk.loader.CategoryLoader;
import com.torberio.fontsdk.loader.FontListLoader;
import com.torberio.fontsdk.receiver.FontPackChangeFontBroadcasrReceiver;
import com.torberio.fontsdk.task.LocalFontSyncTask;
import com.torberio.fontsdk.task.ThumbnailSyncTask;
import com.torberio.fontsdk.ttf.FontFileUtils;
import com.torberio.fontsdk.ttf.PackageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class FontCenter {
	/**
	 * Shared by every caller. After getFonts it holds the server fonts with no local copy followed
	 * by all local fonts. getFontById falls back to a disk scan only while this list is empty.
	 */
	public static List allList = new ArrayList();
	/**
	 * init sets this and recovery reads it, so recovery records the span between the two calls. It
	 * stays 0 if recovery runs before any init.
	 */
	private static long initTime = 0;
	/**
	 * Static, so the constructor and setAPP_APPKEY both overwrite the one value seen by every
	 * instance. It is built into every server URL, the broadcast action and the font manager
	 * intent.
	 */
	protected static String APP_APPKEY;
	private Application application;
	/**
	 * Never null after construction, because the constructor substitutes a default Parameter. Its
	 * back text is sent to the font manager as the appname extra.
	 */
	Parameter parameter;

	public Application getApplication() {
		return application;
	}

	private static FontCenter instance;

	/**
	 * Returns null until initFontCenter has run.
	 */
	public static FontCenter getInstance() {
		return instance;
	}

	private FontCenter(Application application, String APP_APPKEY, Parameter parameter) {
		super();
		this.APP_APPKEY = APP_APPKEY;
		this.application = application;
		if (parameter != null) {
			this.parameter = parameter;
		} else {
			this.parameter = new Parameter();
		}

	}

	/**
	 * Loggers and the network type are set up before the instance exists. The instance, device id,
	 * download subsystem and receiver follow, and the init event is logged last, after everything
	 * it might report on is in place.
	 */
	public static void initFontCenter(Application application, String APP_APPKEY, Parameter parameter) {
		FontLogger.initPaths(application);
		FontSdkLogger.initLogPath(application);
		FontSdkConfig.networkType = FontDownloadTask.getNetworkType(application);
		instance = new FontCenter(application, APP_APPKEY, parameter);
		// The device id read from TelephonyManager is stored in SdkConfig.deviceId and replaces
		// that class's default.
		TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		SdkConfig.deviceId = telephonyManager.getDeviceId();
		DownloadTask.init(application);
		// The action embeds the app key, so with key abc the receiver listens only for
		// CHANGE_FONT_abc.
		IntentFilter filter = new IntentFilter("CHANGE_FONT_" + APP_APPKEY);
		// On API 33 and above the receiver is registered with RECEIVER_EXPORTED, so broadcasts
		// sent by other apps can reach it. Older versions use the overload that has no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			application.registerReceiver(new FontPackChangeFontBroadcasrReceiver(), filter, Context.RECEIVER_EXPORTED);
		} else {
			application.registerReceiver(new FontPackChangeFontBroadcasrReceiver(), filter);
		}
		FontSdkLogger.logSdkInit(application);
	}

	public String getAPP_APPKEY() {
		return APP_APPKEY;
	}

	/**
	 * Records the start time, then starts the local font and thumbnail sync tasks without waiting
	 * for either.
	 */
	public void init() {
		initTime = System.currentTimeMillis();
		new LocalFontSyncTask().start();
		new ThumbnailSyncTask().start();
	}

	public void recovery() {
		FontLogger.recordApplyTime(this.getApplication(), initTime, System.currentTimeMillis());
	}

	public List getFonts(List fonts) {
		return getFonts(fonts, null);
	}

	/**
	 * Returns the server list in its own order, with each font replaced by the local copy that has
	 * the same font key. Those entries therefore carry downloaded=true. Example: server [A, B] and
	 * local [B', C] return [A, B'] and leave allList as [A, B', C]. A null or empty folder means
	 * the default font root. Matching is a nested scan, so cost grows with server size times local
	 * size.
	 */
	public List getFonts(List newList, String folder) {
		List downFont = new ArrayList();
		List localList = getDownloadedFonts(folder);
		allList.clear();
		for (Font font : (List<Font>) newList) {
			boolean isDown = false;
			for (Font localfont : (List<Font>) localList) {
				if (font.getFontKey().equals(localfont.getFontKey())) {
					isDown = true;
					downFont.add(localfont);
					break;
				}
			}
			if (!isDown) {
				downFont.add(font);
				allList.add(font);
			}
		}
		allList.addAll(localList);
		return downFont;
	}
	
	/**
	 * Replaces entries of newList in place with the local font of the same key, always scanning
	 * the default folder. Server entries with no local match stay as they are, and allList is not
	 * touched. If two local fonts share a key, the later one in the scan wins because the map put
	 * overwrites.
	 */
	public void getFontsAndLocal(List newList) {
		List localList = getDownloadedFonts();
		Map<String, Font> localMap = new HashMap();
		for (Font font : (List<Font>) localList) {
			localMap.put(font.getFontKey(), font);
		}
		for(int i = 0; i < newList.size(); i ++) {
			Font font = (Font) newList.get(i);
			if (localMap.containsKey(font.getFontKey())) {
				newList.set(i, localMap.get(font.getFontKey()));
			}
		}
	}

	public List getDownloadedFonts() {
		return getDownloadedFonts(null);
	}
	/**
	 * Scans the folder for metadata files accepted by MetaFileFilter and returns a font for each
	 * one whose Chinese or English font file exists. The result is empty when external storage is
	 * not writable, when the folder is missing, or when listFiles returns null.
	 */
	public List getDownloadedFonts(String folder) {
		if (folder == null || "".equals(folder)) {
			folder = FontSdkConfig.rootDir;
		}
		List localFonts = new ArrayList();
		if(!FontDownloadTask.isExternalStorageWritable()) {
			return localFonts;
		}
		File f = new File(folder);
		if (!f.exists()) {
			// mkdir creates only the last path segment. A newly made folder holds no fonts, so the
			// empty list is returned at once.
			f.mkdir();
			return localFonts;
		}
		File[] fontFiles = f.listFiles(new MetaFileFilter(this));
		if (fontFiles == null) {
			return localFonts;
		}
		for (File file : fontFiles) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String txt = br.readLine();
				// Only the first line holds the font record. An empty file gives null here and is
				// skipped.
				if (txt != null) {
					Font font = FontDownloadTask.parseFont(txt);
					if (font != null) {
						File zn = new File(font.getZhLocalPath());
						File en = new File(font.getEnLocalPath());
						// A record whose font file is gone from both paths is left out, so the
						// list matches files actually on disk.
						if (zn.exists() || en.exists()) {
							font.setDownloaded(true);
							localFonts.add(font);
						}
					}
				}
			} catch (IOException e) {
				// An unreadable file is reported and skipped, and the scan carries on with the
				// next file.
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return localFonts;
	}

	/**
	 * The includeAll flag is passed to FontListLoader untouched. The FromServer methods pass
	 * false, while getHotFontList and getNewestFontList pass true with the same URLs.
	 */
	private void loadFontList(IHttpCallBack callBack, String url,boolean includeAll) {
		BaseLoader loader = new FontListLoader(application, url,includeAll);
		loader.setHttpCallBack(callBack);
		loader.request();
	}


	/**
	 * The list type is chosen by the type query value (hot here, new below), and channel_mark
	 * carries the app key.
	 */
	public void getHotFontListFromServer(IHttpCallBack callBack) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkfontlist/sdkfontlist?channel_mark=" + APP_APPKEY + "&type=hot";
		loadFontList(callBack, url,false);
	}

	public void getNewestFontListFromServer(IHttpCallBack callBack) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkfontlist/sdkfontlist?channel_mark=" + APP_APPKEY +"&type=new";
		loadFontList(callBack, url,false);
	}

	/**
	 * cateId is appended to the URL as given.
	 */
	public void getCateFontListFromServer(IHttpCallBack callBack, String cateId) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkcategoryfont/sdkcategoryfont?channel_mark=" + APP_APPKEY
				+ "&&cate_id=" + cateId;
		loadFontList(callBack, url,false);
	}

	public void getHotFontList(IHttpCallBack callBack) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkfontlist/sdkfontlist?channel_mark=" + APP_APPKEY + "&type=hot";
		loadFontList(callBack, url,true);
	}

	public void getNewestFontList(IHttpCallBack callBack) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkfontlist/sdkfontlist?channel_mark=" + APP_APPKEY +"&type=new";
		loadFontList(callBack, url,true);
	}

	/**
	 * Uses CategoryLoader rather than FontListLoader, so the reply goes to the callback as a
	 * category list request.
	 */
	public void getCateListFromServer(IHttpCallBack callBack) {
		String url = "http://cdn.fontcenter.example/cdndata/sdkcategory/sdkcategory?channel_mark=" + APP_APPKEY;
		BaseLoader loader = new CategoryLoader(application, url);
		loader.setHttpCallBack(callBack);
		loader.request();
	}
	
	/**
	 * Compares fontId with each font's key and returns the first match, or null. fontId must be
	 * non-null because equals is called on it. A copy of allList is searched, so the loop is not
	 * disturbed if allList changes.
	 */
	public Font getFontById(String fontId) {
		List<Font> list = new ArrayList<Font>();
		if (allList.size() > 0) {
			list.addAll(allList);
		} else {
			list = getDownloadedFonts();
		}
		for (Font font : list) {
			if (fontId.equals(font.getFontKey())) {
				return font;
			}
		}
		return null;
	}

	/**
	 * Changes FontSdkConfig.rootDir for the whole process. The local scan, downloadFont and the
	 * path extra sent to the font manager all read it.
	 */
	public void setFolder_font(String fontfolder) {
		FontSdkConfig.rootDir = fontfolder;
	}

	public String getFolder_font() {
		return FontSdkConfig.rootDir;
	}

	/**
	 * Sets the folder where loadThumbnail(String, Font) stores its cached files.
	 */
	public void setFolder_cache(String cachefolder) {
		FontSdkConfig.cacheDir = cachefolder;
	}

	public String getFolder_cache() {
		return FontSdkConfig.cacheDir;
	}
	/**
	 * Launches the font manager only if its package is installed with a version code above 104.
	 * Otherwise it returns without calling call. The data URI carries the font id and app key, and
	 * request code 1 is the code onActivityResult handles. A launch failure, such as no activity
	 * for the action, goes to call.onFailure when call is non-null. activity must be non-null
	 * because toString is called on it for the log.
	 */
	public void getFontFromFontManager(String fontId, Activity activity,OnResult call) {
		Log.i("FontSDKLOG", "activity is "+activity.toString()+", the fontid is "+fontId);
		if (PackageUtils.isPackageInstalled(activity, "com.torberio.font")) {
			int versionCode = PackageUtils.getVersionCode(activity,"com.torberio.font");
			if (versionCode > 104) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.FONT");
					intent.setData(Uri.parse("font://download" + "?id=" + fontId + "&channel_mark=" + APP_APPKEY));
					intent.putExtra("path", FontSdkConfig.rootDir);
					intent.putExtra("appname", parameter.getBack_text());
					activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("fontsdk", "fontmanager not install ");
					if (call != null) {
						call.onFailure(e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Takes the same launch path and failure handling as the three-argument overload, without the
	 * log line.
	 */
	public void getFontFromFontManager(String fontId, Activity activity,OnResult call,android.app.AlertDialog.Builder builder) {
		if (PackageUtils.isPackageInstalled(activity, "com.torberio.font")) {
			int versionCode = PackageUtils.getVersionCode(activity,"com.torberio.font");
			if (versionCode > 104) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.FONT");
					intent.setData(Uri.parse("font://download" + "?id=" + fontId + "&channel_mark=" + APP_APPKEY));
					intent.putExtra("path", FontSdkConfig.rootDir);
					intent.putExtra("appname", parameter.getBack_text());
					activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("fontsdk", "fontmanager not install ");
					if (call != null) {
						call.onFailure(e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Example: an installed version code of 104 returns 1 and 105 returns 0. The check uses the
	 * application context, so no Activity is needed.
	 */
	public int checkFontManager() {
		Log.i("FontSDKLOG", "checkFontManager");
		if (PackageUtils.isPackageInstalled(application, "com.torberio.font")) {
			int versionCode = PackageUtils.getVersionCode(application, "com.torberio.font");
			if (versionCode > 104) {
				//安装 成功 版本号匹配
				return 0;
			} else {
				//安装 ，版本号不匹配
				return 1;
			}
		} else {
			//未安装
			return 2;
		}
	}
	
	/**
	 * The URL includes the app key when one is set. The APK is saved as FontManager.apk in
	 * FontSdkConfig.appDir through the fontsdk download manager, not the core DownloadManager used
	 * for fonts.
	 */
	public void downloadFontmanager(FileDownloadCallBack callback) {
		String url = "";
		if (APP_APPKEY != null) {
			url = "https://download.fontcenter.example/newwfs/support/FontManager_sdk" + APP_APPKEY + ".apk";
		} else {
			url = "https://download.fontcenter.example/newwfs/support/FontManager_sdk.apk";
		}
		com.torberio.fontsdk.download.DownloadManager.getInstance(application).download(url,FontSdkConfig.appDir
				+ "FontManager.apk", callback);
	}

	/**
	 * The target file is the root folder plus the MD5 of the download URL plus .zip, so one URL
	 * always maps to one file. If the manager already holds a task for that URL, nothing is queued
	 * and this callback is not attached. A new task gets priority 2, the font as its tag, and a
	 * FontDownloadListener that reports to the callback.
	 */
	public void downloadFont(final FontDownloadCallBack callback,
			final Font font, Context context) {
		File file = new File(FontSdkConfig.rootDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		final String path = FontSdkConfig.rootDir
				+ getMD5Pass(font.getDownloadUr()) + ".zip";
		DownloadTaskFactory factory = DownloadTaskFactory.getInstance();
		DownloadManager manager = DownloadManager.getInstance();
		DownloadTask task = manager.getTask(font.getDownloadUr());
		if (task == null) {
			task = factory.createTask(font.getDownloadUr(), path);
			task.setPriority(2);
			task.getInfo().setTag(font);
			task.setDownloadListener(new FontDownloadListener(this,callback, context, font));
			manager.addTask(task);
		}
	}

	/**
	 * Finds the task by the font's download URL and asks the manager to stop it. A null font is
	 * ignored.
	 */
	public void stopDownloadFont(Font font) {
		if (font != null) {
			String url = font.getDownloadUr();
			DownloadManager manager = DownloadManager.getInstance();
			DownloadTask task = manager.getTask(url);
			manager.stopTask(task);
		}
	}

	/**
	 * Same lookup as stopDownloadFont, but the task is passed to cancelTask instead of stopTask.
	 */
	public void cancelDownloadFont(Font font) {
		if (font != null) {
			String url = font.getDownloadUr();
			DownloadManager manager = DownloadManager.getInstance();
			DownloadTask task = manager.getTask(url);
			manager.cancelTask(task);
		}
	}

	/**
	 * Stops each task the manager returns for Font.class.
	 */
	public void stopDownloadFontAll() {
		DownloadManager manager = DownloadManager.getInstance();
		for (DownloadTask task : manager.getTasks(Font.class)) {
			manager.stopTask(task);
		}
	}

	public void cancelDownloadFontAll() {
		DownloadManager manager = DownloadManager.getInstance();
		for (DownloadTask task : manager.getTasks(Font.class)) {
			manager.cancelTask(task);
		}
	}

	/**
	 * Starts a ThumbnailLoader for the font with null as its second argument and hands it the
	 * callback.
	 */
	public void getThumbnail(final ThumbnailCallBack callback, Font font) {
		ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this, null, font, callback);
		thumbnailLoader.start();
	}

	/**
	 * Bound to the main looper, so every message it handles runs on the UI thread.
	 */
	static Handler mHandler = new ThumbnailHandler(Looper.getMainLooper());

	/**
	 * Returns true whenever the manager holds any task for the font's URL, whatever the task's
	 * state. font must be non-null.
	 */
	public boolean isDownloading(Font font) {
		DownloadManager manager = DownloadManager.getInstance();
		DownloadTask task = manager.getTask(font.getDownloadUr());
		if (task != null) {
			return true;
		}
		return false;
	}
	/**
	 * Affects only URLs, intents and actions built after the call.
	 */
	public static void setAPP_APPKEY(String aPP_APPKEY) {
		FontCenter.APP_APPKEY = aPP_APPKEY;
	}
	
	/**
	 * Handles only request code 1, the code used to launch the font manager. On RESULT_OK the data
	 * string must contain ?JSON= followed by a font record. The parsed font is marked downloaded,
	 * merged into allList by font key and passed to onSuccess. A parse failure, a missing marker
	 * or RESULT_CANCELED calls onFailure with an empty message. Other result codes call nothing.
	 * data and onResult must be non-null on the paths that use them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data,OnResult onResult) { 
		switch (requestCode) { 
		case 1: 
			switch (resultCode) { 
			case Activity.RESULT_OK:
				String url = data.getDataString(); 
                int start = url.indexOf("?JSON=")+6; 
                if (start > 6 && start < url.length()) { 
                	String json = url.substring(start);
                	
                	Font font = FontDownloadTask.parseFont(json);
                	if (font == null) {
                		onResult.onFailure("");
                		break;
                	}
                	font.setDownloaded(true);
                	boolean exist = false;
                	// A font already listed is updated in place through copyFont, so allList keeps
                	// the same object. Only an unknown key is appended.
                	for(Font old:(List<Font>)allList){
                		if(font.getFontKey().equals(old.getFontKey())){
                			old.copyFont(font);
                			exist = true;
                			break;
                		}
                	}
                	if(!exist){
                		allList.add(font);
                	}
                	onResult.onSuccess(font);
                } else{
                	onResult.onFailure("");
                }
                break; 
			case Activity.RESULT_CANCELED: 
				onResult.onFailure("");
				break; 
			default: 
				break; 
			} 
			break;
		} 
	} 

	public static boolean unzip(Font font) {
		return FontFileUtils.unzip(font);
	}

	/**
	 * Used to derive stable file names from URLs and ids.
	 */
	public static String getMD5Pass(String string) {
		return FontDownloadTask.getMD5Pass(string);
	}

	/**
	 * Returns at once if the thumbnail file exists, so each thumbnail is fetched only once.
	 * Connect and read timeouts are both 10 seconds. A non-200 status or a missing body returns
	 * without writing anything. Errors are printed and rethrown to the caller.
	 */
	public void loadThumbnail(Font font) throws Exception {
		File file = new File(font.getThumbnailLocalPath());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (file.exists()) {
			return;
		}
		HttpClient client = null;
		HttpGet get = null;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			client = new DefaultHttpClient(params);
			get = new HttpGet(font.getThumbnailUrl());
			HttpResponse response = client.execute(get);
			HttpEntity entity;
			if (response.getStatusLine().getStatusCode() == 200 && (entity = response.getEntity()) != null) {
				byte[] buffer = new byte[8192];
				int len = 0;
				// write to a temporary file first, then move it to the thumbnail path
				String tmpPath = font.getThumbnailLocalPath().replace(".dat", ".tmp");
				File tmpFile = new File(tmpPath);
				if (!tmpFile.exists()) {
					tmpFile.createNewFile();
				}
				output = new FileOutputStream(tmpPath);
				input = entity.getContent();
				while ((len = input.read(buffer, 0, 8192)) != -1) {
					output.write(buffer, 0, len);
				}
				output.flush();
				output.close();
				input.close();
				FontFileUtils.moveFile(tmpPath, font.getThumbnailLocalPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				get.abort();
				output.close();
				input.close();
			} catch (Exception e) {
			}
			// A new client is made on every call, so its connection manager is shut down here to
			// release its connections.
			if (client != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Caches a thumbnail rendered for a piece of text. The file name is the MD5 of the font id
	 * followed by the content, so font 12 with content abc hashes 12abc, and each font and text
	 * pair gets its own .dat file. An existing file returns at once. Errors are printed and
	 * rethrown.
	 */
	void loadThumbnail(String content, Font font) throws Exception {
		String thumbnailPath = FontSdkConfig.cacheDir
				+ FontDownloadTask.getMD5Pass(font.getFontId() + content) + ".dat";
		Log.e("thumbnail_path", thumbnailPath);
		File file = new File(thumbnailPath);
		if (file.exists()) {
			return;
		}
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		String url = "GET_FONTS_URL";
		HttpClient client = null;
		HttpPost post = null;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// This request waits up to 5 seconds to connect and 35 seconds for data, set on the
			// client's own parameters.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 35000);
			post = new HttpPost(url);
			List list = new ArrayList();
			JSONObject object = new JSONObject();
			object.put("packageName", "wenzisuoping");
			object.put("fTag", font.getFlag());
			// Every % is removed before sending, so 50%off is sent as 50off. The cache name above
			// still hashes the original content.
			object.put("content", content.replace("%", ""));
			// The whole JSON object travels as one form field named param, encoded as UTF-8.
			list.add(new BasicNameValuePair("param", object.toString()));
			post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
			HttpResponse response = client.execute(post);
			HttpEntity entity;
			if (response.getStatusLine().getStatusCode() == 200 && (entity = response.getEntity()) != null) {
				byte[] buffer = new byte[8192];
				int len = 0;
				// The body is written to a .tmp sibling and then moved into place, the same way as
				// the URL-based overload.
				String tmpPath = thumbnailPath.replace(".dat", ".tmp");
				File tmpFile = new File(tmpPath);
				if (!tmpFile.exists()) {
					tmpFile.createNewFile();
				}
				output = new FileOutputStream(tmpPath);
				input = entity.getContent();
				while ((len = input.read(buffer, 0, 8192)) != -1) {
					output.write(buffer, 0, len);
					output.flush();
				}
				output.close();
				FontFileUtils.moveFile(tmpPath, thumbnailPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Each resource is released in its own step, so a failure closing one does not skip
			// the others.
			if (post != null) {
				try {
					post.abort();
				} catch (Exception e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			FontDownloadTask.closeQuietly(output);
			if (client != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		}
	}
	
}
