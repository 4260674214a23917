/*
 * Runs the SDK's network jobs against the FontServer from stubs, started once for the class, with
 * the device online through Sdk.start. Most checks go through list, which sends a request with a
 * new Recorder as its callback, waits for the list event and returns the stored result, and
 * through keys, which turns fonts into a comparable key list. Caching is checked by comparing the
 * size of FontServer.requests before and after a call; raw HTTP failures use answerOnce, a
 * one-shot socket server.
 */
package com.torberio.fontsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.torberio.fontsdk.bean.Category;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.download.DownloadManager;
import com.torberio.fontsdk.loader.CategoryLoader;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.FontServer;

/** The jobs that reach the servers, against the stand-in server, with the device online. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's https side runs in this JVM on the JDK's providers
public class ServerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static final ExternalResource SERVER = Sdk.server();

	@Test
	public void fontCenterListsComeFromTheServerAndAreCachedForADay() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		assertEquals("[dv_sans, dv_mono, dv_serif]", keys(list(center::getHotFontListFromServer)));
		// The second hot-list call must be answered without a new request, so the cached copy is
		// what it returns.
		int asked = FontServer.requests.size();
		assertEquals("[dv_sans, dv_mono, dv_serif]", keys(list(center::getHotFontListFromServer)));
		assertEquals(asked, FontServer.requests.size());
		assertEquals("[dv_sans, dv_mono, dv_serif, dv_serif_bold]", keys(list(center::getHotFontList)));
		assertEquals("[dv_sans_bold, dv_mono_bold, dv_serif]", keys(list(center::getNewestFontListFromServer)));
		assertEquals("[dv_sans_bold, dv_mono_bold, dv_serif]", keys(list(center::getNewestFontList)));
		assertEquals("[dv_mono, dv_mono_bold]", keys(list(c -> center.getCateFontListFromServer(c, "2"))));
		List<Category> categories = list(center::getCateListFromServer);
		// Unlike the hot list, a second category-list call makes exactly one new request.
		asked = FontServer.requests.size();
		assertEquals(3, list(center::getCateListFromServer).size());
		assertEquals(asked + 1, FontServer.requests.size());
		assertEquals(3, categories.size());
		assertEquals("Mono", categories.get(1).getName());
		// Each category carries its own fonts, so Mono's list is read without a further call.
		assertEquals("[dv_mono, dv_mono_bold]", keys(categories.get(1).getFonts()));
	}

	@Test
	public void fontListManagerListsByCategoryAndLanguage() throws Exception {
		FontListManager manager = new FontListManager(Sdk.start(tmp.getRoot(), true));
		List<Font> all = list(c -> manager.getAllFontListByLanguage(c, "cn"));
		assertEquals(4, all.size());
		// The HashSet keeps all four, so no two of the listed fonts are equal.
		assertEquals(4, new java.util.HashSet<Font>(all).size());
		List<Category> byLanguage = list(c -> manager.getCateListByLanguage(c, "cn"));
		assertEquals("[dv_sans, dv_sans_bold, dv_mono]", keys(byLanguage.get(0).getFonts()));
		// A loader built directly on the appAllFont URL, with distinct turned off, must still
		// answer with Category items.
		CategoryLoader loader = new CategoryLoader(Sdk.app(), "http://cdn5.fontservice.example/cdndata/sdkapi/appAllFont?app_key=" + Sdk.KEY + "&country=cn");
		loader.enableDistinct(false);
		assertTrue(list(c -> {
			loader.setHttpCallBack(c);
			loader.request();
		}).get(0) instanceof Category);
		List<Category> categories = list(c -> manager.getCateListFromServer(c, "en"));
		assertEquals("Serif", categories.get(0).getName());
		assertEquals("[dv_sans, dv_sans_bold, dv_mono]", keys(list(c -> manager.getCateFontListFromServer(c, "1"))));
		assertEquals("[dv_sans_bold, dv_mono_bold, dv_serif]", keys(list(manager::getNewestFontListFromServer)));
		assertEquals("[dv_sans, dv_mono, dv_serif, dv_serif_bold]", keys(list(manager::getHotFontList)));
		assertEquals("[dv_sans_bold, dv_mono_bold, dv_serif]", keys(list(manager::getNewestFontList)));
	}

	@Test
	public void anErrorAnswerReachesOnErr() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		Sdk.Recorder fonts = new Sdk.Recorder();
		// Neither answer is a list, so each must end in onErr; the country request carries the
		// server's message for xx.
		center.getCateFontListFromServer(fonts, "99");
		fonts.await("err");
		Sdk.Recorder categories = new Sdk.Recorder();
		new FontListManager(center).getCateListByLanguage(categories, "xx");
		categories.await("err unknown country xx");
	}

	@Test
	public void downloadFontSavesTheZipThatUnzipInstallsAndUploadsTheLog() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		Font font = LocalJobsTest.font("dv_sans");
		Sdk.Recorder recorder = new Sdk.Recorder();
		center.downloadFont(recorder, font, Sdk.app());
		// The task counts as downloading as soon as downloadFont returns, before any callback.
		assertTrue(center.isDownloading(font));
		recorder.await("done");
		// The path the done event must name: rootDir plus the MD5 of the download URL plus .zip.
		String zip = FontSdkConfig.rootDir + FontCenter.getMD5Pass(font.getDownloadUr()) + ".zip";
		// Copied so the indexed reads below see one fixed list while callbacks may still arrive.
		List<String> events = new ArrayList<String>(recorder.events);
		assertEquals("waited dv_sans", events.get(0));
		assertTrue(events.get(1).startsWith("upgrade dv_sans"));
		assertEquals("done dv_sans " + zip, events.get(events.size() - 1));
		assertFalse(center.isDownloading(font));

		FontCenter.unzip(font);
		assertEquals("dv_sans", center.getFontById("dv_sans").getFontKey());
		assertTrue(((Font) center.getDownloadedFonts().get(0)).isDownloaded());

		// The log file disappears once posted, so its absence marks the upload; the last post must
		// hold both the wait and the success events.
		Sdk.await(() -> !new File(FontSdkLogger.getLogPath()).exists());
		String posted = FontServer.posts.get(FontServer.posts.size() - 1);
		assertTrue(posted.contains("sdk_download_font_wait") && posted.contains("sdk_download_font_success"));
	}

	@Test
	public void stoppedAndCancelledDownloadsReportAndCanStartAgain() throws Exception {
		final FontCenter center = Sdk.start(tmp.getRoot(), true);
		final Font font = LocalJobsTest.font("dv_mono");
		// Stops all downloads at the first progress report; overriding onUpgrade also keeps
		// upgrade events out of this recorder.
		Sdk.Recorder pausing = new Sdk.Recorder() {
			@Override
			public void onUpgrade(String key, long total, long done) {
				center.stopDownloadFontAll();
			}
		};
		center.downloadFont(pausing, font, Sdk.app());
		pausing.await("paused dv_mono");
		assertFalse(center.isDownloading(font));

		Sdk.Recorder cancelling = new Sdk.Recorder() {
			@Override
			public void onUpgrade(String key, long total, long done) {
				// Cancelling must leave no zip at the save path, which is checked below.
				center.cancelDownloadFont(font);
			}
		};
		center.downloadFont(cancelling, font, Sdk.app());
		cancelling.await("canceled dv_mono");
		assertFalse(new File(FontSdkConfig.rootDir + FontCenter.getMD5Pass(font.getDownloadUr()) + ".zip").exists());

		Sdk.Recorder again = new Sdk.Recorder();
		// After a stop and a cancel the same font must download in full, with neither event
		// recorded again.
		center.downloadFont(again, font, Sdk.app());
		again.await("done dv_mono");
		assertFalse(again.has("paused") || again.has("canceled"));
	}

	@Test
	public void aMissingFontFileReachesOnFailed() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		Sdk.Recorder recorder = new Sdk.Recorder();
		center.downloadFont(recorder, LocalJobsTest.font("missing"), Sdk.app());
		// The key missing fails online with the same code 2 and message as the offline download in
		// LocalJobsTest.
		recorder.await("failed missing 2 connect failed");
	}

	@Test
	public void thumbnailIsDownloadedAndHandedOnTheMainThread() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		Font font = LocalJobsTest.font("dv_serif");
		Sdk.Recorder recorder = new Sdk.Recorder();
		center.getThumbnail(recorder, font);
		recorder.await("thumbnail dv_serif main=true");
		assertTrue(new File(font.getThumbnailLocalPath()).length() > 0);
		Sdk.Recorder own = new Sdk.Recorder();
		// Runs ThumbnailLoadThread directly with an empty second argument; it must hand over a
		// loaded typeface, not Typeface.DEFAULT.
		new ThumbnailLoadThread(center, "", font, own).start();
		own.await("thumbnail dv_serif");
		assertTrue(own.result != Typeface.DEFAULT);

		Sdk.Recorder inData = new Sdk.Recorder(); // a cache folder named data, as on a device
		font.setThumbnailLocalPath(tmp.newFolder("data") + "/dv_serif.dat");
		center.getThumbnail(inData, font);
		inData.await("thumbnail dv_serif");
		assertTrue(new File(font.getThumbnailLocalPath()).length() > 0);

		// An unknown host must end in onFailed; reusing recorder works because its earlier event
		// starts "thumbnail dv_serif", not "thumbnail failed".
		font.setThumbnailUrl("http://unknown.host.example/thumbs/dv_serif.dat");
		font.setThumbnailLocalPath(FontSdkConfig.cacheDir + "other.dat");
		center.getThumbnail(recorder, font);
		recorder.await("thumbnail failed dv_serif");
	}

	@Test
	public void fontManagerApkDownloadsOverHttpsAndReplacesAnOlderFile() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), true);
		String apk = FontSdkConfig.appDir + "FontManager.apk";
		Sdk.Recorder first = new Sdk.Recorder();
		center.downloadFontmanager(first);
		first.await("saved " + apk);
		assertEquals("start", first.events.get(0));
		long size = new File(apk).length();
		// Replaces the apk with zeros 1000 bytes longer, e.g. 50 000 bytes become 51 000, so the
		// second download must bring it back to the original length.
		Files.write(Paths.get(apk), new byte[(int) size + 1000]);

		Sdk.Recorder again = new Sdk.Recorder();
		new FontListManager(center).downloadFontmanager(again);
		again.await("saved " + apk);
		assertEquals(size, new File(apk).length());
	}

	@Test
	public void aFileDownloadThatIsRefusedOrCutShortReachesOnFailure() throws Exception {
		Sdk.start(tmp.getRoot(), true);
		// The first answer refuses with 503; the second promises 100 bytes but sends only the 9 of
		// "cut short" before the socket closes. Both must reach onFailure.
		String[] answers = { "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n", "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\ncut short" };
		for (String answer : answers) {
			Sdk.Recorder recorder = new Sdk.Recorder();
			DownloadManager.getInstance(Sdk.app()).download("http://download.fontcenter.example:" + answerOnce(answer) + "/a.apk", FontSdkConfig.appDir + "a.apk", recorder);
			recorder.await("error");
		}
	}

	/** A server on a free port that answers one request with the given bytes and hangs up. */
	static int answerOnce(String answer) throws Exception {
		// Port 0 asks the system for a free port; the socket is already listening when the port is
		// returned, so the client may connect before accept runs.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Reads the request once, up to 8192 bytes, without parsing it, then writes the answer
			// as ISO-8859-1 bytes and closes both sockets.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				socket.getInputStream().read(new byte[8192]);
				socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	interface Request {
		void send(Sdk.Recorder callback);
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(Request request) throws Exception {
		Sdk.Recorder recorder = new Sdk.Recorder();
		request.send(recorder);
		recorder.await("list");
		return (List<T>) recorder.result;
	}

	static String keys(List<Font> fonts) {
		List<String> keys = new ArrayList<String>();
		for (Font font : fonts) {
			keys.add(font.getFontKey());
		}
		// Gives text such as "[dv_sans, dv_mono]", the form the assertions compare against.
		return keys.toString();
	}
}
