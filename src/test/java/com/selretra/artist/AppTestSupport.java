package com.selretra.artist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.model.PdfInfo;
import com.selretra.artist.util.OneComAppPrefs;
import com.selretra.artist.util.ResponseParser;

import example.magazines.MagazineServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts each test as the app starts: the stand-in server up, external storage mounted in one fixed
 * folder (the app keeps its paths in static fields), the app's folder and its static caches empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
	protected static MagazineServer server;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = new MagazineServer(new File("stubs/server-data"), 0);
		}
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResponseParser.deleteDirectory(new File(STORAGE, "pdfReader"));
		Constants.SERVER_URL = server.baseUrl();
		CustomPDFViewerActivity.pdfInfoCache = null;
		CustomPDFViewerActivity.pdfInfoArrayCache = null;
		Field prefs = OneComAppPrefs.class.getDeclaredField("singleInstance");
		prefs.setAccessible(true);
		prefs.set(null, null);
	}

	/** Runs the main looper until the condition holds; background work goes on meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** The main screen once it lists the catalogue. */
	protected static CustomPDFViewerActivity startMainScreen() throws Exception {
		CustomPDFViewerActivity activity = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.magazineList);
		waitFor(() -> list.getChildCount() > 0);
		return activity;
	}

	/** The grid's row: its columns' views have the ids without suffix, with 1 and with 2. */
	protected static View row(CustomPDFViewerActivity activity, int row) {
		return ((ListView) activity.findViewById(R.id.magazineList)).getChildAt(row);
	}

	/** Taps a cover that is not downloaded; answers the preview dialog. */
	protected static Dialog preview(CustomPDFViewerActivity activity, int row, int coverId) {
		row(activity, row).findViewById(coverId).performClick();
		return latestDialog();
	}

	/** Taps the preview dialog's download button and waits for the download's end. */
	protected static void download(Dialog preview) throws Exception {
		preview.findViewById(R.id.download).performClick();
		Dialog progress = latestDialog();
		waitFor(() -> !progress.isShowing());
	}

	protected static PdfInfo edition(String productId) {
		for (PdfInfo pdfInfo : CustomPDFViewerActivity.pdfInfoCache) {
			if (pdfInfo.getProductId().equals(productId)) {
				return pdfInfo;
			}
		}
		throw new IllegalArgumentException(productId);
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
