/*
 * Drives the main screen's catalogue grid end to end against MagazineServer. Each test starts the
 * list through AppTestSupport, taps cells by row and column, then checks the preview dialog, the
 * files under Constants.PDF_LOCAL_PATH, the edition's PdfInfo in the static cache and what the
 * server recorded. Downloads and list updates run in the background, so view and server checks go
 * through waitFor. Billing is steered before the main screen is built, either by filling the app's
 * purchased inventory with Owned or by swapping its private helper through reflection.
 */
package com.selretra.artist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.activity.MuPDFActivity;
import com.selretra.artist.billing.IabHelper;
import com.selretra.artist.billing.Owned;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.model.PdfInfo;

import example.magazines.MagazineServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GridTest extends AppTestSupport {

	/**
	 * A fresh folder for each test; only the failing-download test uses it, to hold its own server
	 * data.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the bytes the test server hands out under that file name, so they can be compared with
	 * what the app stores or decrypts.
	 */
	private static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server-data/files/" + name).toPath());
	}

	/**
	 * Message text of the most recently shown AlertDialog.
	 */
	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The running Application, cast so tests can reach its billing helper and purchased inventory.
	 */
	private static AppDelegate app() {
		return (AppDelegate) RuntimeEnvironment.getApplication();
	}

	@Test
	public void previewIsDownloadedUnzippedAndShown() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		Dialog preview = preview(main, 0, R.id.list_image);
		ViewPager pages = preview.findViewById(R.id.cover);
		// The pages adapter is set only after the preview archive has been fetched and unzipped in
		// the background, so asserting at once would fail.
		waitFor(() -> pages.getAdapter() != null);

		// The preview has two pages, and the second one is read from the unzipped Preview/101
		// folder.
		assertEquals(2, pages.getAdapter().getCount());
		assertTrue(new File(Constants.PDF_LOCAL_PATH + "Preview/101/page2.png").exists());
		// Index 1 is the second page, and its ImageView must already hold a picture.
		ImageView page = (ImageView) pages.getAdapter().instantiateItem(new FrameLayout(main), 1);
		assertNotNull(page.getDrawable());
		// Opening the preview clears the row's new badge, but not at once.
		waitFor(() -> row(main, 0).findViewById(R.id.list_new).getVisibility() == View.GONE);
	}

	@Test
	public void freeZipEditionDownloadsEncryptedAndIsCounted() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		Dialog preview = preview(main, 0, R.id.list_image);
		// Before the download the button reads Scarica; afterwards it reads Aperto.
		assertEquals("Scarica", ((Button) preview.findViewById(R.id.download)).getText());
		download(preview);

		PdfInfo pdfInfo = edition("101");
		assertTrue(pdfInfo.isDownloaded());
		// The PDF is stored in the edition's own folder on external storage, not in the app's
		// private files dir.
		File pdf = new File(Constants.PDF_LOCAL_PATH + "Gennaio2026/Gennaio2026.pdf");
		assertEquals(pdf.getPath(), pdfInfo.getAbsolutePath());
		assertFalse(new File(main.getFilesDir(), Constants.PDF_LOCAL_PATH + "Gennaio2026").exists());
		// ISO-8859-1 maps each byte to exactly one char, so this is a byte-wise check that the
		// stored file lacks the PDF header and is kept encrypted.
		assertFalse(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		assertEquals("Aperto", ((Button) preview.findViewById(R.id.download)).getText());
		// The price label hides and the server logs exactly one fetch of the archive; both can lag
		// behind the progress dialog's close, hence waitFor.
		waitFor(() -> row(main, 0).findViewById(R.id.freePaid).getVisibility() == View.GONE);
		waitFor(() -> server.downloadCount("Gennaio2026.zip") == 1);
	}

	@Test
	public void downloadedPdfOpensDecryptedInTheViewer() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		// Row 0, column 1 is edition 102; its stored copy must differ from the served bytes.
		download(preview(main, 0, R.id.list_image1));
		assertNotEquals(new String(served("Febbraio2026.pdf")), new String(Files.readAllBytes(new File(edition("102").getAbsolutePath()).toPath())));

		// Tapping a cover that is already downloaded starts the viewer instead of the preview
		// dialog.
		row(main, 0).findViewById(R.id.list_image1).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the product id, the orientation flag and, through a static field, the
		// edition's date.
		assertEquals("102", viewer.getStringExtra("productId"));
		assertEquals("1", viewer.getStringExtra("isLandscape"));
		assertEquals("Febbraio 2026", MuPDFActivity.editionName);
		// The intent's data points to a decrypted copy whose bytes equal the served PDF.
		assertArrayEquals(served("Febbraio2026.pdf"), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	@Test
	public void downloadMessages() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		// Row 1, column 0 is for subscribers only, so tapping Download only raises an alert.
		preview(main, 1, R.id.list_image).findViewById(R.id.download).performClick();
		assertEquals("This edition is only available to subscribers", latestAlert());

		Dialog preview = preview(main, 0, R.id.list_image1);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the download is refused with its own message.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		preview.findViewById(R.id.download).performClick();
		assertEquals("No Data connection available.", latestAlert());
	}

	@Test
	public void failedDownloadGivesItsMessageAndStaysNotDownloaded() throws Exception {
		// Data for a second MagazineServer, with the same users and a rewritten catalogue.
		File data = folder.newFolder();
		Files.copy(new File("stubs/server-data/users.txt").toPath(), new File(data, "users.txt").toPath());
		// No files at all (404), and edition 101's file a call the server refuses (400).
		String catalogue = new String(Files.readAllBytes(new File("stubs/server-data/catalogue.json").toPath()), "UTF-8").replace("files/Gennaio2026.zip", "Gennaio2026.zip");
		Files.write(new File(data, "catalogue.json").toPath(), catalogue.getBytes("UTF-8"));
		MagazineServer withoutFiles = new MagazineServer(data, 0);
		// Overrides the URL startApp set, so this test's main screen talks only to this server.
		Constants.SERVER_URL = withoutFiles.baseUrl();
		try {
			CustomPDFViewerActivity main = startMainScreen();
			download(preview(main, 0, R.id.list_image1));
			// Both the missing PDF and the refused archive give the same message, and each edition
			// stays not downloaded.
			assertEquals("Error occured while downloading magazine. Please try later.", latestAlert());
			assertFalse(edition("102").isDownloaded());

			download(preview(main, 0, R.id.list_image));
			assertEquals("Error occured while downloading magazine. Please try later.", latestAlert());
			assertFalse(edition("101").isDownloaded());
		} finally {
			// Stopped even when an assertion fails; the shared server stays up for later tests.
			withoutFiles.stop();
		}
	}

	@Test
	public void unpaidPurchaseDownloadsNothingButIsReported() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		// Column 2 is the priced edition 103, so the button offers a purchase.
		Dialog preview = preview(main, 0, R.id.list_image2);
		Button buy = preview.findViewById(R.id.download);
		assertEquals("Acquistare", buy.getText());
		buy.performClick();

		// The guid the app saved in its prefs; the server's purchase log pairs it with the SKU.
		String guid = main.getSharedPreferences("OneComAppPrefs", Context.MODE_PRIVATE).getString("guid", "");
		// The helper's purchase flow ends in a failed result, yet the attempt is expected to reach
		// the server's log.
		waitFor(() -> server.purchases().contains("com.italia.issue103 " + guid));
		// Nothing is downloaded for the edition and no folder is created for it.
		assertFalse(edition("103").isDownloaded());
		assertFalse(new File(Constants.PDF_LOCAL_PATH + "Marzo2026").exists());
	}

	@Test
	public void ownedEditionDownloads() throws Exception {
		// The edition is marked owned before the main screen is built.
		Owned.own(app().getPurchasedInventory(), "com.italia.issue103", IabHelper.ITEM_TYPE_INAPP);
		CustomPDFViewerActivity main = startMainScreen();
		// An owned edition shows no price.
		assertEquals("", ((TextView) row(main, 0).findViewById(R.id.freePaid2)).getText());
		download(preview(main, 0, R.id.list_image2));

		assertTrue(edition("103").isDownloaded());
		assertTrue(new File(Constants.PDF_LOCAL_PATH + "Marzo2026/Marzo2026.pdf").exists());
	}

	@Test
	public void helperThatThrowsShowsBillingError() throws Exception {
		// Replaces the app's private helper before the screen starts, so every purchase flow
		// throws.
		Field helper = AppDelegate.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		helper.set(app(), new IabHelper(app()) {
			@Override
			public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
				throw new IllegalStateException("IAB helper is not set up.");
			}
		});
		CustomPDFViewerActivity main = startMainScreen();
		preview(main, 0, R.id.list_image2).findViewById(R.id.download).performClick();
		// The exception ends in the billingError alert instead of a crash.
		assertEquals(main.getString(R.string.billingError), latestAlert());
	}

	@Test
	public void chosenEditionsAreDeletedInDeleteMode() throws Exception {
		CustomPDFViewerActivity main = startMainScreen();
		download(preview(main, 0, R.id.list_image1));
		Button delete = main.findViewById(R.id.deleteBtn);
		// Delete mode shows the delete marker only on downloaded cells: 102 in column 1 gets one,
		// while 101 in column 0 does not.
		delete.performClick();
		waitFor(() -> row(main, 0).findViewById(R.id.list_delete1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.list_delete).getVisibility());

		// Choosing a cell adds it to the count in the button's label.
		row(main, 0).findViewById(R.id.list_delete1).performClick();
		assertEquals("Delete (1)", delete.getText());
		// The second tap asks for confirmation, and the positive button carries out the deletion.
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Deletion ends in the background; the price label going back to FREE marks that it is
		// done.
		waitFor(() -> "FREE".equals(((TextView) row(main, 0).findViewById(R.id.freePaid1)).getText().toString()));
		assertFalse(new File(Constants.PDF_LOCAL_PATH + "Febbraio2026102.pdf").exists());
		assertFalse(edition("102").isDownloaded());
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.list_delete1).getVisibility());
	}

	@Test
	public void downloadedEditionStaysDownloadedWhenTheAppStartsAgain() throws Exception {
		// Built by hand so the controller can drive the lifecycle below.
		ActivityController<CustomPDFViewerActivity> first = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup();
		waitFor(() -> row(first.get(), 0) != null);
		download(preview(first.get(), 0, R.id.list_image1));
		// Tears down the first screen and drops the edition cache, so the second screen must read
		// the download state from storage.
		first.pause().stop().destroy();
		CustomPDFViewerActivity.pdfInfoCache = null;

		CustomPDFViewerActivity again = startMainScreen();
		assertTrue(edition("102").isDownloaded());
		row(again, 0).findViewById(R.id.list_image1).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		// Opening writes the decrypted edition to tempdecoded.pdf in the files dir, and it must
		// match the served PDF.
		assertArrayEquals(served("Febbraio2026.pdf"), Files.readAllBytes(new File(again.getFilesDir(), "tempdecoded.pdf").toPath()));
	}
}
