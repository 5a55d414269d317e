/*
 * Covers the screens around the catalogue: the instructions page reached from the main screen,
 * with its log mail, advertisement dialog and video links; the video viewer; the data form; and
 * the package-removal receiver. Most tests reach InstructionsScreen through openInstructions,
 * which returns the activity's controller so a test can pause and resume it. JavaScript calls and
 * link taps are made directly through the WebView's shadow, as the page itself would make them.
 */
package com.selretra.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.activity.DataCaptureScreen;
import com.selretra.artist.activity.InstructionsScreen;
import com.selretra.artist.activity.YoutubeViewerActivity;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.util.LazyListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestSupport {

	/**
	 * Starts the main screen, taps Instructions, and builds the set-up activity from the intent
	 * the main screen started.
	 */
	private ActivityController<InstructionsScreen> openInstructions() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		main.findViewById(R.id.instructionsBtn).performClick();
		return Robolectric.buildActivity(InstructionsScreen.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void instructionsShowTheGuideAndCloseToTheMainScreen() throws Exception {
		InstructionsScreen instructions = openInstructions().get();
		WebView page = instructions.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Instructions.html", shadowOf(page).getLastLoadedUrl());
		// The \A delimiter makes Scanner return the whole asset as one token; the page must hold
		// the sendLogs call and a YouTube link.
		String html = new Scanner(instructions.getAssets().open("Instructions.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(html.contains("AndroidFunction.sendLogs()") && html.contains("youtube.com/watch?v="));

		// Close starts the main screen again and finishes this one.
		instructions.findViewById(R.id.close_button).performClick();
		Intent back = shadowOf(instructions).getNextStartedActivity();
		assertEquals(CustomPDFViewerActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(instructions.isFinishing());
	}

	@Test
	public void sendLogsMailsZippedLogWithDeviceData() throws Exception {
		InstructionsScreen instructions = openInstructions().get();
		WebView page = instructions.findViewById(R.id.webView1);
		((InstructionsScreen.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction")).sendLogs();

		// sendLogs wraps the mail in a chooser, and the mail itself is the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(instructions).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The body's GUID line carries the guid the app saved in its prefs.
		String guid = instructions.getSharedPreferences("OneComAppPrefs", 0).getString("guid", null);
		assertEquals("Device Type:Android Phone\nAndroid Version:35\nAppVersion:1.0\nGUID:" + guid + "\nPush Token:", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The attachment is a zip whose first entry is Logs.log, and that log holds the line
		// written on entering the instructions screen.
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		ZipInputStream entries = new ZipInputStream(new FileInputStream(zip));
		assertEquals("Logs.log", entries.getNextEntry().getName());
		assertTrue(new String(entries.readAllBytes(), "UTF-8").contains("Entered in instruction screen"));
		entries.close();
	}

	@Test
	public void advertisementShowsWhenInstructionsResume() throws Exception {
		ActivityController<InstructionsScreen> instructions = openInstructions();
		// Puts an advertisement image under BIG_IMAGE_PATH, using the asset preview.png as its
		// picture.
		new File(Constants.BIG_IMAGE_PATH).mkdirs();
		Files.copy(new File("src/main/assets/preview.png").toPath(), new File(Constants.BIG_IMAGE_PATH, "advertisement.png").toPath());
		// Kept so the test can tell whether a resume adds a new dialog.
		Dialog before = ShadowDialog.getLatestDialog();

		// While a download is flagged, resuming shows no advertisement.
		LazyListAdapter.isDownloading = true;
		instructions.pause().resume();
		assertEquals(before, ShadowDialog.getLatestDialog());
		// Cleared again so that the next resume can show it.
		LazyListAdapter.isDownloading = false;

		instructions.pause().resume();
		Dialog advertisement = ShadowDialog.getLatestDialog();
		assertTrue(advertisement.isShowing());
		assertNotNull(((ImageView) advertisement.findViewById(R.id.advertisementImage)).getDrawable());
		// The close control dismisses the dialog.
		advertisement.findViewById(R.id.closeAdvertisement).performClick();
		assertFalse(advertisement.isShowing());
	}

	@Test
	public void noAdvertisementWithoutImage() throws Exception {
		ActivityController<InstructionsScreen> instructions = openInstructions();
		// Without the image file, no dialog is shown at any point in this test.
		instructions.pause().resume();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void youtubeLinkPlaysInTheViewer() throws Exception {
		InstructionsScreen instructions = openInstructions().get();
		WebView page = instructions.findViewById(R.id.webView1);
		// A non-YouTube URL is left to the WebView (false); a YouTube watch URL is taken over
		// (true) and starts the video viewer.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://magazines.example/about.html"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.youtube.com/watch?v=aqz-KE-bpKQ"));

		Intent video = shadowOf(instructions).getNextStartedActivity();
		YoutubeViewerActivity viewer = Robolectric.buildActivity(YoutubeViewerActivity.class, video).setup().get();
		// The viewer loads HTML that embeds the id from the watch URL, so v=aqz-KE-bpKQ becomes
		// the embed/aqz-KE-bpKQ source.
		String played = shadowOf((WebView) viewer.findViewById(R.id.preview_website_webView)).getLastLoadData().data;
		assertTrue(played.contains("src=\"http://www.youtube.com/embed/aqz-KE-bpKQ\""));
	}

	@Test
	public void dataCaptureNeedsEveryFieldAndNoThanksCloses() {
		DataCaptureScreen form = Robolectric.buildActivity(DataCaptureScreen.class).setup().get();
		// Submitting the empty form shows a toast and keeps the screen open.
		form.findViewById(R.id.btn_submit).performClick();
		assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		form.findViewById(R.id.btn_nothanks).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void packageRemovalDeletesTheAppsFolder() throws Exception {
		// A file under PDF_LOCAL_PATH, so the app's folders exist before the broadcast.
		File edition = new File(Constants.PDF_LOCAL_PATH, "Febbraio2026102.pdf");
		edition.getParentFile().mkdirs();
		edition.createNewFile();
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.selretra.artist"));
		Context app = RuntimeEnvironment.getApplication();
		// as Android delivers it: to the receiver the manifest declares for the broadcast
		String receiver = app.getPackageManager().queryBroadcastReceivers(removed, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, removed);
		// The receiver removes the whole LOCAL_PATH folder.
		assertFalse(new File(Constants.LOCAL_PATH).exists());
	}
}
