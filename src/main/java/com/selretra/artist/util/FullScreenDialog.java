/*
 * Builds a dialog that covers the screen with an advertisement image stored on disk and returns it
 * without showing it, so the caller decides when to call show. File.listFiles promises no order,
 * so which stored image counts as first depends on the file system's listing.
 */
package com.selretra.artist.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.selretra.artist.R;
import com.selretra.artist.constants.Constants;

import java.io.File;

/**
 * The full-screen advertisement.
 */
public class FullScreenDialog {

	/** A full-screen dialog showing the first image of Constants.BIG_IMAGE_PATH; its Close button dismisses it. */
	public static Dialog displayFullScreenAdvertisement(Activity activity) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.fullscreen_advertisement);
		File image = new File(Constants.BIG_IMAGE_PATH).listFiles()[0];
		((ImageView) dialog.findViewById(R.id.advertisementImage)).setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		dialog.findViewById(R.id.closeAdvertisement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
