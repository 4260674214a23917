/*
 * Shared helpers for the Robolectric tests. start puts the device and the SDK's static config into
 * a known state and returns the FontCenter singleton; await polls a condition while running the
 * main looper; Recorder implements every callback interface the tests hand to the SDK and turns
 * each call into a text event. Tests match those events by prefix, and ServerJobsTest.list reads
 * Recorder.result for list answers.
 */
package com.torberio.fontsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.bean.Parameter;
import com.torberio.fontsdk.callback.FileDownloadCallBack;
import com.torberio.fontsdk.callback.FontDownloadCallBack;
import com.torberio.fontsdk.callback.IHttpCallBack;
import com.torberio.fontsdk.callback.OnResult;
import com.torberio.fontsdk.callback.ThumbnailCallBack;
import com.torberio.fontsdk.ttf.FontFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.FontServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device state a test sets, the SDK's start, and a recorder for every callback. */
final class Sdk {
	static final String KEY = "demo_key";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Storage mounted, the network connected or not, the SDK's folders under dir, then the app's start. */
	static FontCenter start(File dir, boolean online) {
		// Storage and network are set before initFontCenter, so the SDK sees them when it starts;
		// offline means no active network at all rather than a disconnected one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// All four folders sit under the test's own directory, e.g. dir/root/cloud/ for cloud
		// fonts, so no test sees files another test wrote.
		FontSdkConfig.rootDir = dir + "/root/";
		FontSdkConfig.cacheDir = FontSdkConfig.rootDir + "cache/";
		FontSdkConfig.appDir = FontSdkConfig.rootDir + "app/";
		FontSdkConfig.cloudDir = FontSdkConfig.rootDir + "cloud/";
		// allList is static and would otherwise still hold fonts from an earlier test.
		FontCenter.allList.clear();
		Parameter parameter = new Parameter();
		parameter.setBack_text("Demo");
		FontCenter.initFontCenter(app(), KEY, parameter);
		return FontCenter.getInstance();
	}

	/** The stand-in server, for a test class's @ClassRule. */
	static ExternalResource server() {
		return new ExternalResource() {
			@Override
			protected void before() {
				FontServer.start();
			}

			@Override
			protected void after() {
				FontServer.stop();
			}
		};
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each pass runs the work queued on the main looper, so posted callbacks are delivered,
		// then sleeps 20 ms to let background threads progress; after 10 000 ms the assertion
		// fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static String log() {
		// String.valueOf turns a null result into the text "null", so callers can use contains
		// without a null check.
		return String.valueOf(FontFileUtils.readFileText(FontSdkLogger.getLogPath()));
	}

	static class Recorder implements FontDownloadCallBack, IHttpCallBack, FileDownloadCallBack,
			ThumbnailCallBack, OnResult {
		/**
		 * Callbacks come from background threads and from the main looper, so the list is
		 * synchronized and result is volatile, letting the polling test thread see both.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		volatile Object result;

		boolean has(String prefix) {
			// Iterating a synchronized list needs the list's own lock, or an add from another
			// thread could break the loop.
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return true;
					}
				}
			}
			return false;
		}

		void await(final String prefix) throws Exception {
			Sdk.await(() -> has(prefix));
		}

		public void waited(String key) { events.add("waited " + key); }
		public void onUpgrade(String key, long total, long done) { events.add("upgrade " + key + " " + total + " " + done); }
		public void onFailed(String key, int code, String msg) { events.add("failed " + key + " " + code + " " + msg); }
		public void paused(String key) { events.add("paused " + key); }
		public void canceled(String key) { events.add("canceled " + key); }
		public void onSuccessed(String key, String path) { events.add("done " + key + " " + path); }
		/**
		 * The result is stored before the event is added, so a test that sees "list" always finds
		 * the result already set.
		 */
		public void onSuccess(Object list) { result = list; events.add("list"); }
		public void onErr(String msg) { events.add("err " + msg); }
		public void onStart() { events.add("start"); }
		/**
		 * Progress and handleFile record nothing, so exact event sequences in the tests are not
		 * affected by them.
		 */
		public void onLoading(long count, long current) { }
		public void onSuccess(String path) { events.add("saved " + path); }
		public void onFailure(Throwable t) { events.add("error " + t); }
		public void handleFile(String path) { }
		public void onSuccessed(String key, Typeface typeface) {
			result = typeface;
			// Records whether the thumbnail arrived on the main looper, as main=true or
			// main=false.
			events.add("thumbnail " + key + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
		}
		public void onFailed(String key, String msg) { events.add("thumbnail failed " + key); }
		public void onSuccess(Font font) { result = font; events.add("font " + font.getFontKey()); }
		public void onFailure(String msg) { events.add("font failed"); }
	}
}
