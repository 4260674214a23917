/*
 * Drives FontPreviewer on a TextView against the FontServer from stubs, which runs once for the
 * whole class. Typed text makes the previewer fetch a cloud font for that text and apply it to the
 * view, and the tests count the server's recorded requests to tell a fresh fetch from a cache hit.
 */
package com.torberio.fontsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import com.torberio.fontsdk.bean.FailureInfo;
import com.torberio.fontsdk.callback.CloudFontCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FontServer;

/** Live preview: typed text in the cloud font, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static final ExternalResource SERVER = Sdk.server();

	@Test
	public void typedTextGetsItsCloudFontOnceThenFromTheCache() throws Exception {
		Sdk.start(tmp.getRoot(), true);
		final TextView view = new TextView(Sdk.app());
		FontPreviewer previewer = new FontPreviewer(Sdk.app(), view);
		previewer.setFont(LocalJobsTest.font("dv_sans"));
		final Typeface before = view.getTypeface();
		view.setText("Hello");
		// The font is applied asynchronously, so the test waits for the typeface object to change.
		Sdk.await(() -> view.getTypeface() != before);
		assertEquals(1, cloudRequests("text=Hello"));
		assertEquals(1, new File(FontSdkConfig.cloudDir).list().length);
		assertTrue(Sdk.log().contains("cloud_font"));

		int asked = FontServer.requests.size();
		// Clearing the text must send nothing: after a pause and a run of the main looper the
		// request count is unchanged.
		view.setText("");
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked, FontServer.requests.size());

		final Typeface cloud = view.getTypeface();
		// Hello again changes the typeface from the cache, so the server still has only one
		// request for it.
		view.setText("Hello");
		Sdk.await(() -> view.getTypeface() != cloud);
		assertEquals(1, cloudRequests("text=Hello"));
		assertTrue(Sdk.log().contains("use_cache"));

		final Typeface cached = view.getTypeface();
		// A success for text no longer shown, Hell while the view shows Hello, must leave the
		// typeface alone.
		new PreviewTypefaceCallBack(previewer, "Hell").onSuccess(Typeface.DEFAULT);
		assertTrue(view.getTypeface() == cached);
		Sdk.await(() -> view.getTypeface() != cached && view.getTypeface() != Typeface.DEFAULT);
	}

	@Test
	public void aFailedCloudFontDownloadReportsCode102() throws Exception {
		Sdk.start(tmp.getRoot(), true);
		FontPreviewer previewer = new FontPreviewer(Sdk.app(), new TextView(Sdk.app()));
		final List<FailureInfo> failures = new ArrayList<FailureInfo>();
		// The request for the key missing must fail, and the FailureInfo handed to onFailure must
		// carry code 102.
		previewer.loadFallback(LocalJobsTest.font("missing"),
				"http://cdn5.fontservice.example/cdndata/sdkapi/cloudFont?font_key=missing&text=a", new CloudFontCallBack() {
					public void onSuccess(Typeface typeface) {
					}

					public void onFailure(FailureInfo info) {
						failures.add(info);
					}
				});
		Sdk.await(() -> failures.size() > 0);
		assertEquals(102, failures.get(0).getCode());
	}

	static int cloudRequests(String text) {
		int count = 0;
		// Iterates a copy, so requests the server records meanwhile cannot disturb the loop; a
		// request counts when it is on the cloudFont path and ends with the given text, e.g.
		// text=Hello.
		for (String request : new ArrayList<String>(FontServer.requests)) {
			if (request.startsWith("/cdndata/sdkapi/cloudFont") && request.endsWith(text)) {
				count++;
			}
		}
		return count;
	}
}
