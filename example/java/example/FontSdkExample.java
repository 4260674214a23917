/*
 * Runs the SDK end to end in one test: it starts FontServer, marks storage mounted and wifi
 * connected, and initializes FontCenter. It then fetches the hot list, downloads and unzips the
 * first font, lists the downloaded fonts and loads that font's thumbnail. Each asynchronous call
 * answers through done, and await pumps the main looper until that answer shows up, so the steps
 * run strictly one after another. The one-slot result array is the only state the callbacks share
 * with the test thread, so each call is awaited before the next one starts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.torberio.fontsdk.FontCenter;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.bean.Parameter;
import com.torberio.fontsdk.callback.FontDownloadCallBack;
import com.torberio.fontsdk.callback.IHttpCallBack;
import com.torberio.fontsdk.callback.ThumbnailCallBack;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.FontServer;

/**
 * A short app on the SDK, run by Robolectric against the stand-in server (mvn -B -Pexample test):
 * start, the hot list, a download and its install, the downloaded fonts and a thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class FontSdkExample {
	/**
	 * Mailbox for one answer: done writes it, and await reads and clears it, both under this
	 * instance's lock. Null means no answer yet, so a callback that delivered null would look like
	 * silence.
	 */
	private final Object[] result = new Object[1];

	@Test
	public void run() throws Exception {
		FontServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: storage mounted and a wifi network connected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// FontDownloadTask.getNetworkType reads this active network, and a connected wifi network
		// makes it answer 1 rather than -1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		Parameter parameter = new Parameter();
		parameter.setBack_text("Example");
		FontCenter.initFontCenter(app, "example_key", parameter);
		FontCenter center = FontCenter.getInstance();
		center.init();
		print("initFontCenter and init: app key " + center.getAPP_APPKEY() + ", fonts in " + center.getFolder_font());

		center.getHotFontListFromServer(new IHttpCallBack() {
			public void onSuccess(Object list) {
				done(list);
			}

			public void onErr(String msg) {
				done("error: " + msg);
			}
		});
		@SuppressWarnings("unchecked")
		List<Font> hot = (List<Font>) await();
		for (Font font : hot) {
			print("hot font: " + font.getFontKey() + " " + font.getFontName() + ", zip of " + font.getFontSize() + " bytes");
		}

		// An empty hot list throws IndexOutOfBoundsException here.
		final Font font = hot.get(0);
		// Only onFailed and onSuccessed call done, so a paused or canceled download leaves await
		// to run out its rounds and throw.
		center.downloadFont(new FontDownloadCallBack() {
			public void waited(String key) {
				print("download of " + key + " waits");
			}

			public void onUpgrade(String key, long total, long downloaded) {
			}

			public void onFailed(String key, int code, String msg) {
				done("failed: " + code + " " + msg);
			}

			public void paused(String key) {
			}

			public void canceled(String key) {
			}

			public void onSuccessed(String key, String path) {
				done(path);
			}
		}, font, app);
		print("downloaded " + font.getFontKey() + " to " + await());
		// Runs only after onSuccessed has reported the downloaded path.
		FontCenter.unzip(font);
		print("unzipped to " + font.getZhLocalPath() + " and " + font.getEnLocalPath());

		for (Object item : center.getDownloadedFonts()) {
			Font local = (Font) item;
			print("downloaded font: " + local.getFontKey() + " " + local.getFontName() + ", downloaded " + local.isDownloaded());
		}

		center.getThumbnail(new ThumbnailCallBack() {
			public void onSuccessed(String key, Typeface typeface) {
				done(typeface);
			}

			public void onFailed(String key, String msg) {
				done("failed: " + msg);
			}
		}, font);
		print("thumbnail of " + font.getFontKey() + ": " + await() + " from " + font.getThumbnailLocalPath());
		FontServer.stop();
	}

	/**
	 * Synchronized like the block in await, so a value written on a callback thread is visible to
	 * the test thread.
	 */
	private synchronized void done(Object value) {
		result[0] = value;
	}

	/** Runs the main looper until a callback has answered. */
	private Object await() throws InterruptedException {
		// At most 1000 rounds with a 20 ms sleep each, about 20 seconds plus looper work, before
		// it gives up.
		for (int i = 0; i < 1000; i++) {
			synchronized (this) {
				if (result[0] != null) {
					Object value = result[0];
					// Cleared so that the next await waits for a fresh answer instead of returning
					// this one again.
					result[0] = null;
					return value;
				}
			}
			// Callbacks posted to the main looper run only when the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new IllegalStateException("no answer");
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}
}
