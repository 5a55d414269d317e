package com.selretra.artist.util;

/**
 * What the screens share of the downloads and of the edition being read.
 */
public class LazyListAdapter {

	/** Set while an edition downloads. */
	public static boolean isDownloading = false;

	/** The file name, without extension, of the edition opened last. */
	public static String pdfName;
}
