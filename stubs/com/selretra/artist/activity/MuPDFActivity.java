/*
 * Stand-in for the MuPDF viewer, whose native renderer isn't built here:
 * it shows the edition's name and the file it was handed.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	/** The date of the edition being read. */
	public static String editionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(editionName + "\n" + getIntent().getData());
		setContentView(text);
	}
}
