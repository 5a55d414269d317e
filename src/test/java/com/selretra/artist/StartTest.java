/*
 * Checks what the app shows on start: the splash's timed hand-over to the main screen, the
 * catalogue the server lists there, and the catalogue saved from the last run when no network is
 * active. listing turns the grid into one line per visible cell, date then price, so a whole
 * catalogue compares as one string. The tablet test runs under the sw600dp qualifier.
 */
package com.selretra.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestSupport {

	/**
	 * Date and price view ids of a row's three cells, for columns 0 to 2.
	 */
	private static final int[][] DATE_AND_PRICE = { { R.id.date, R.id.freePaid }, { R.id.date1, R.id.freePaid1 }, { R.id.date2, R.id.freePaid2 } };

	/** What the grid shows, a line a cell: date | price. */
	static String listing(CustomPDFViewerActivity main) {
		StringBuilder shown = new StringBuilder();
		ListView list = main.findViewById(R.id.magazineList);
		for (int row = 0; row < list.getChildCount(); row++) {
			for (int[] ids : DATE_AND_PRICE) {
				TextView date = row(main, row).findViewById(ids[0]);
				TextView price = row(main, row).findViewById(ids[1]);
				// Cells whose date is hidden are skipped: four editions in two rows of three leave
				// two cells of the second row hidden, which gives four lines.
				if (date.getVisibility() == View.VISIBLE) {
					shown.append(date.getText()).append(" | ").append(price.getText()).append('\n');
				}
			}
		}
		return shown.toString();
	}

	/** Also the README's run: it prints what the main screen lists. */
	@Test
	public void splashOpensMainScreenWithServersCatalogue() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash hands over between 5900 and 6000 ms: nothing has started at 5900, and the
		// main screen has started at 6000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CustomPDFViewerActivity.class.getName(), next.getComponent().getClassName());

		CustomPDFViewerActivity main = Robolectric.buildActivity(CustomPDFViewerActivity.class, next).setup().get();
		ListView list = main.findViewById(R.id.magazineList);
		// Four editions fill two rows.
		waitFor(() -> list.getChildCount() == 2);
		System.out.println("The main screen lists:\n" + listing(main));
		assertEquals("Gennaio 2026 | FREE\nFebbraio 2026 | FREE\nMarzo 2026 | \u00a32.99\nAprile 2026 | FREE\n", listing(main));
		// The first edition carries the new badge.
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.list_new).getVisibility());
		// The first cover, the placeholder until the server's image of edition 101 comes.
		waitFor(() -> cover(main).getPixel(0, 0) == Color.rgb(178, 34, 34));
		// The decoded cover image is 90 px wide.
		assertEquals(90, cover(main).getWidth());
		System.out.println("Its first cover is the server's 101.png: " + cover(main).getWidth() + "x" + cover(main).getHeight() + ", #" + Integer.toHexString(cover(main).getPixel(0, 0)));
	}

	@Test
	public void backOnTheSplashOpensNothing() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back is pressed at 1000 ms and the screen is destroyed; idling on to 7000 ms passes the
		// 6000 ms hand-over, yet nothing is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	/**
	 * Bitmap of the cover in row 0, column 0.
	 */
	private static Bitmap cover(CustomPDFViewerActivity main) {
		return ((BitmapDrawable) ((ImageView) row(main, 0).findViewById(R.id.list_image)).getDrawable()).getBitmap();
	}

	/** On a tablet, whose store keeps the catalogue in rows of three. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void withoutNetworkTheCatalogueSavedLastIsShown() throws Exception {
		String online = listing(startMainScreen());
		// The online run saves the catalogue, and its two rows are also in the static array cache.
		assertEquals(2, CustomPDFViewerActivity.pdfInfoArrayCache.size());
		// Clears the cache and drops the network, so the next screen can only read what was saved.
		CustomPDFViewerActivity.pdfInfoArrayCache = null;
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertEquals(online, listing(startMainScreen()));

		// A saved file that holds another kind of object is refused: nothing is listed.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(STORAGE, "pdfReader/45f0df33f4d0d51cd23cae6a07faa5b4magazinesForTab.ser")))) {
			// A Date is written into the saved catalogue file in place of the catalogue.
			out.writeObject(new Date());
		}
		// The cache is cleared again so the fresh screen must read the file, and it lists nothing.
		CustomPDFViewerActivity.pdfInfoArrayCache = null;
		assertEquals("", listing(Robolectric.buildActivity(CustomPDFViewerActivity.class).setup().get()));
	}
}
