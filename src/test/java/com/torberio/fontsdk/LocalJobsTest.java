/*
 * Checks the SDK jobs that need no server, with Robolectric supplying device state and Sdk.start
 * setting folders, storage and network before each test. font(key) builds a Font through
 * FontDownloadTask.parseFont, and install(key) writes a two-entry zip where downloadFont saves it
 * and then runs FontCenter.unzip on it. PreviewTest and ServerJobsTest reuse font(key). The DejaVu
 * file at DEJAVU must exist on the machine that runs these tests.
 */
package com.torberio.fontsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.ttf.FontFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The jobs that need no server: start, install, custom fonts, a download with no network; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	/**
	 * Absolute path to a TrueType file on the host; install copies its bytes into each zip entry,
	 * and the custom-font test copies it in as mine.ttf.
	 */
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

	/**
	 * A fresh root for each test, so the FontSdkConfig paths set by Sdk.start always point at
	 * empty storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startLogsTheInitAndRecoveryWritesTheApplyTime() throws Exception {
		// Started offline, so there is no active network at all and the SDK must keep -1 as its
		// network type.
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		assertEquals(Sdk.KEY, center.getAPP_APPKEY());
		assertEquals(-1, FontSdkConfig.networkType);
		assertTrue(Sdk.log().contains("sdk_init"));
		center.init();
		center.recovery();
		String line = FontFileUtils.readFileText(FontLogger.getTimeLogPath());
		assertTrue(line, line.contains("\"start_time\"") && line.contains("\"end_time\"") && line.contains("\"apply_time\":0"));
	}

	@Test
	public void networkTypeFollowsTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) Sdk.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network getNetworkType gives -1; after that a connected mobile network is
		// installed and only its extra info, the APN name, changes.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, FontDownloadTask.getNetworkType(Sdk.app()));
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// Each pair is an APN name and its expected type, e.g. cmwap must give 3; the name is also
		// the assertion message, so a failure shows which pair broke.
		for (String[] apn : new String[][] { { "cmnet", "2" }, { "cmwap", "3" }, { "ctwap", "4" } }) {
			shadowOf(mobile).setExtraInfo(apn[0]);
			assertEquals(apn[0], Integer.parseInt(apn[1]), FontDownloadTask.getNetworkType(Sdk.app()));
		}
		// Online start installs a connected Wi-Fi network, which the SDK records as type 1.
		Sdk.start(tmp.getRoot(), true);
		assertEquals(1, FontSdkConfig.networkType);
	}

	@Test
	public void downloadWithoutNetworkReachesOnFailed() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		Font font = font("k1");
		Sdk.Recorder recorder = new Sdk.Recorder();
		// Offline, so the recorder must hold exactly two events, the wait and then the failure
		// with code 2 and "connect failed", and the task must no longer count as downloading.
		center.downloadFont(recorder, font, Sdk.app());
		recorder.await("failed");
		assertEquals(Arrays.asList("waited k1", "failed k1 2 connect failed"), recorder.events);
		assertFalse(center.isDownloading(font));
		// Polled rather than read once, so the check holds even if the failure entry is written
		// after onFailed fires.
		Sdk.await(() -> Sdk.log().contains("sdk_download_font_failed"));
	}

	@Test
	public void unzipInstallsAFontThatTheListsFindAsDownloaded() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		Font font = install("k7");
		// unzip names each file from the font name, Sans_k7, plus the zh or en suffix of its zip
		// entry.
		assertTrue(new File(FontSdkConfig.rootDir + "Sans_k7-zh.ttf").exists());
		assertTrue(new File(FontSdkConfig.rootDir + "Sans_k7-en.ttf").exists());

		List<Font> downloaded = center.getDownloadedFonts();
		assertEquals(1, downloaded.size());
		Font local = downloaded.get(0);
		assertTrue(local.isDownloaded());
		assertEquals(font.getDownloadUr(), local.getDownloadUr());
		assertEquals(font.getThumbnailLocalPath(), local.getThumbnailLocalPath());
		assertEquals(FontSdkConfig.rootDir + "Sans_k7-zh.ttf", local.getZhLocalPath());
		assertEquals("k7", center.getFontById("k7").getFontKey());
		assertTrue(new FontListManager(center).getMetaFontList(null).get(0).isDownloaded());

		// k7 is installed and k8 is not, so only the first merged font is marked; getFontsAndLocal
		// must set the flag on the passed list's own objects.
		List<Font> server = Arrays.asList(font("k7"), font("k8"));
		List<Font> merged = center.getFonts(server);
		assertTrue(merged.get(0).isDownloaded());
		assertFalse(merged.get(1).isDownloaded());
		center.getFontsAndLocal(server);
		assertTrue(server.get(0).isDownloaded());

		// A zip cut short, as an interrupted copy leaves it: unzip says it failed.
		Font cut = font("k9");
		// Keeps the first quarter of k7's bytes, e.g. 40 000 bytes become 10 000, and writes them
		// where downloadFont would save k9's zip.
		byte[] zip = Files.readAllBytes(Paths.get(font.getFontLocalPath()));
		Files.write(Paths.get(FontSdkConfig.rootDir + FontDownloadTask.getMD5Pass(cut.getDownloadUr()) + ".zip"), Arrays.copyOf(zip, zip.length / 4));
		assertFalse(FontCenter.unzip(cut));
	}

	@Test
	public void installedFontsAreListedOnlyFromMountedStorageAndTheSetFolder() throws Exception {
		FontCenter center = Sdk.start(tmp.getRoot(), false);
		Font font = install("k7");
		// With only the zh file left the font still counts; with both files gone it does not.
		new File(FontSdkConfig.rootDir + "Sans_k7-en.ttf").delete();
		assertEquals(1, center.getDownloadedFonts().size());
		new File(FontSdkConfig.rootDir + "Sans_k7-zh.ttf").delete();
		assertEquals(0, center.getDownloadedFonts().size());

		// Reinstalls k7, so the empty lists below come only from the storage state and the changed
		// folder.
		FontCenter.unzip(font);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, center.getDownloadedFonts().size());
		assertEquals(0, new FontListManager(center).getMetaFontList(null).size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		center.setFolder_font(tmp.newFolder("other").getPath() + "/");
		assertEquals(0, center.getDownloadedFonts().size());
	}

	@Test
	public void customFontsAreNamedFromTheirNameTable() throws Exception {
		FontListManager manager = new FontListManager(Sdk.start(tmp.getRoot(), false));
		// Before any custom path is added the list is null, not empty.
		assertNull(manager.getCustomLocalFonts());
		File folder = tmp.newFolder("custom");
		Files.copy(Paths.get(DEJAVU), folder.toPath().resolve("mine.ttf"));
		// The text file must be skipped: only mine.ttf becomes a font, named from its name table
		// rather than its file name.
		new File(folder, "notes.txt").createNewFile();
		manager.addCustomFontPath(folder.getPath());
		List<Font> fonts = manager.getCustomLocalFonts();
		assertEquals(1, fonts.size());
		assertEquals("DejaVu Sans", fonts.get(0).getFontName());
		assertTrue(fonts.get(0).isDownloaded());

		// A name table whose string storage passes 32767 bytes: the full name lies at offset 40000.
		ByteBuffer ttf = ByteBuffer.allocate(12 + 16 + 18 + 40000 + 8);
		// Layout in bytes: a 12-byte header (version 0x00010000, one table), a 16-byte directory
		// entry putting the name table at 28, a 6-byte table header with string storage at 18, one
		// 12-byte record (Windows, Unicode, en-US, full name, length 8), and the string at 28 + 18
		// + 40000 = 40046, which fills the buffer to 40054.
		ttf.putInt(0x00010000).putShort((short) 1).position(12);
		ttf.put("name".getBytes()).putInt(0).putInt(28).putInt(0);
		ttf.putShort((short) 0).putShort((short) 1).putShort((short) 18);
		// 40000 does not fit a signed short: the cast stores the bits of -25536, so a reader must
		// take the offset as unsigned to find the name.
		ttf.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 4).putShort((short) 8).putShort((short) 40000);
		ttf.position(28 + 18 + 40000);
		ttf.put("Long".getBytes(StandardCharsets.UTF_16BE));
		Files.write(folder.toPath().resolve("long.ttf"), ttf.array());
		List<String> names = new ArrayList<String>();
		for (Font font : manager.getCustomLocalFonts()) {
			names.add(font.getFontName());
		}
		// Sorted so the check does not depend on the order in which the folder's files come back.
		Collections.sort(names);
		assertEquals("[DejaVu Sans, Long]", names.toString());
	}

	@Test
	public void parseFontTakesOnlyFontsAndTheSdkListKeepsSupportedOnes() throws Exception {
		// An object with only an id, and text that is not JSON, both give null rather than a Font.
		assertNull(FontDownloadTask.parseFont("{\"id\":\"1\"}"));
		assertNull(FontDownloadTask.parseFont("not json"));
		// a is supported and b is not; with false fetchFonts keeps only a, with true it keeps
		// both, and the object without fontIdNo is dropped either way.
		String data = "[{\"fontIdNo\":\"a\",\"ft_sdk_support\":1},{\"fontIdNo\":\"b\",\"ft_sdk_support\":0},{\"x\":1}]";
		assertEquals(1, FontDownloadTask.fetchFonts(data, false).size());
		assertEquals(2, FontDownloadTask.fetchFonts(data, true).size());
	}

	/**
	 * Key, id and fontIdNo all equal key and the name is Sans_ plus key, so an installed font
	 * becomes Sans_<key>-zh.ttf and Sans_<key>-en.ttf.
	 */
	static Font font(String key) {
		return FontDownloadTask.parseFont("{\"id\":\"" + key + "\",\"fontIdNo\":\"" + key + "\",\"name\":\"Sans_" + key
				+ "\",\"zipUrl\":\"http://download.fontcenter.example/fonts/" + key
				+ ".zip\",\"preview\":\"http://download.fontcenter.example/thumbs/" + key + ".dat\"}");
	}

	/** Unzips a font zip as the server sends it (font-zh.ttf and font-en.ttf) from where downloadFont saves it. */
	static Font install(String key) throws Exception {
		Font font = font(key);
		// rootDir plus the MD5 of the download URL, the path unzip reads; the parent folder is
		// made here in case it does not exist yet.
		String path = FontSdkConfig.rootDir + FontDownloadTask.getMD5Pass(font.getDownloadUr()) + ".zip";
		new File(path).getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
			// Both entries hold the same DejaVu bytes; only their names tell unzip which file is
			// zh and which is en.
			for (String name : new String[] { "font-zh.ttf", "font-en.ttf" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(Paths.get(DEJAVU)));
			}
		}
		assertTrue(FontCenter.unzip(font));
		return font;
	}
}
