/*
 * Checks the entry points through which Android reaches the library. The change-font broadcast
 * must carry a matching MD5 and a DES-sealed key before the class named in
 * src/test/assets/fontsdk.config is called. The font-pack broadcast is routed by app key. The
 * installed font manager is judged by its version code. The font-manager intent and its activity
 * result are checked last. After each broadcast the test idles the main looper, so receivers have
 * run before the asserts.
 */
package com.torberio.fontsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.IChangeFont;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What runs when Android hands the library a broadcast, an installed font manager or its result. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
	/**
	 * Smallest font JSON that parseFont accepts: it has fontIdNo, the key that marks a font.
	 */
	static final String JSON = "{\"id\":\"1\",\"fontIdNo\":\"dv_sans\",\"name\":\"DejaVuSans\"}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Named in src/test/assets/fontsdk.config, as an app names its own. */
	public static class RecordingChangeFont implements IChangeFont {
		/**
		 * Static because the library makes its own instance through the no-argument constructor,
		 * so the test can only see the call here. The test resets it to null before each use.
		 */
		static Font changed;

		public void ChangeFont(Font font) {
			changed = font;
		}
	}

	@Test
	public void changeFontBroadcastWithTheRightMd5CallsTheConfiguredClass() throws Exception {
		RecordingChangeFont.changed = null;
		String pkg = Sdk.app().getPackageName();
		Cipher des = Cipher.getInstance("DES");
		// The DES key is the first 8 bytes of the package name, so the name needs at least 8
		// characters. JCE's default DES mode pads the 7-byte key dv_sans to one 8-byte block,
		// which prints as 16 hex digits.
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pkg.substring(0, 8).getBytes(), "DES"));
		StringBuilder sealed = new StringBuilder();
		for (byte b : des.doFinal("dv_sans".getBytes())) {
			sealed.append(String.format("%02x", b & 0xff));
		}
		Intent intent = new Intent("com.torberio.fontsdk.change").setPackage(pkg).putExtra("appkey", "app")
				.putExtra("json", JSON).putExtra("right", sealed.toString());
		// The MD5 covers dv_else instead of the sealed dv_sans, so the check fails and the
		// configured class is not called.
		Sdk.app().sendBroadcast(intent.putExtra("MD5", FontDownloadTask.getMD5Pass("app" + pkg + "dv_else")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RecordingChangeFont.changed);

		// putExtra replaces the MD5 on the same intent; it now covers dv_sans, so the configured
		// class gets the parsed font.
		Sdk.app().sendBroadcast(intent.putExtra("MD5", FontDownloadTask.getMD5Pass("app" + pkg + "dv_sans")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DejaVuSans", RecordingChangeFont.changed.getFontName());
	}

	@Test
	public void fontPackBroadcastForTheAppKeyReachesTheHeldCallBack() {
		Sdk.start(tmp.getRoot(), false);
		final List<String> changes = new ArrayList<String>();
		FontPackCallBackHolder.getInstance().setFontPackChangeFontCallBack((file, pkg) -> changes.add(file + " " + pkg));
		// An action suffix other than the app key must not reach the held callback; only the
		// second broadcast appears in changes.
		Sdk.app().sendBroadcast(new Intent("CHANGE_FONT_other").putExtra("CHANGE_FONT_FILE", "/a.ttf"));
		Sdk.app().sendBroadcast(new Intent("CHANGE_FONT_" + Sdk.KEY).putExtra("CHANGE_FONT_FILE", "/b.ttf")
				.putExtra("CHANGE_FONT_PACKAGE", "com.example.pack"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[/b.ttf com.example.pack]", changes.toString());
	}

	@Test
	public void fontManagerIsCheckedByItsVersion() {
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		FontListManager manager = new FontListManager(center);
		// 2 while the font manager's package is absent, 1 once it is installed at version 100, and
		// 0 at version 105; the center and FontListManager must agree.
		assertEquals(2, center.checkFontManager());
		assertEquals(2, manager.checkFontManager());
		installFontManager(100);
		assertEquals(1, center.checkFontManager());
		assertEquals(1, manager.checkFontManager());
		installFontManager(105);
		assertEquals(0, center.checkFontManager());
		assertEquals(0, manager.checkFontManager());
	}

	@Test
	public void fontManagerGetsTheFontIntentAndItsResultReachesOnResult() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		FontListManager manager = new FontListManager(center);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Sdk.Recorder recorder = new Sdk.Recorder();
		installFontManager(104);
		// At version 104 none of the calls starts an activity, as the null assert shows.
		manager.startFontManagerDownload("dv_sans", activity);
		center.getFontFromFontManager("dv_sans", activity, recorder);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		installFontManager(105);
		manager.startFontManagerDownload("dv_sans", activity);
		manager.startFontManagerDownloadWithTrace("dv_sans", activity);
		center.getFontFromFontManager("dv_sans", activity, recorder);
		// One started intent for each of the three calls, each carrying the FONT action, a
		// download uri with the id and the app key as channel_mark, rootDir as path, and Demo as
		// appname.
		for (int i = 0; i < 3; i++) {
			Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals("android.intent.action.FONT", intent.getAction());
			assertEquals("font://download?id=dv_sans&channel_mark=" + Sdk.KEY, intent.getDataString());
			assertEquals(FontSdkConfig.rootDir, intent.getStringExtra("path"));
			assertEquals("Demo", intent.getStringExtra("appname"));
		}

		// RESULT_OK with JSON in the result uri reports the font to the recorder and marks it
		// downloaded in the center.
		center.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("font://result?JSON=" + JSON)), recorder);
		assertEquals("[font dv_sans]", recorder.events.toString());
		assertTrue(center.getFontById("dv_sans").isDownloaded());
		// A canceled result, a uri without JSON, and JSON without fontIdNo each record font
		// failed.
		center.onActivityResult(1, Activity.RESULT_CANCELED, null, recorder);
		center.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("font://result")), recorder);
		center.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("font://result?JSON={\"id\":\"1\"}")), recorder);
		assertEquals("[font dv_sans, font failed, font failed, font failed]", recorder.events.toString());
	}

	static void installFontManager(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.torberio.font";
		info.versionCode = versionCode;
		// Each call installs the font manager's package at the given version, and the tests rely
		// on a later call replacing the earlier one.
		shadowOf(Sdk.app().getPackageManager()).installPackage(info);
	}
}
