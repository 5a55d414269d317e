package com.selretra.artist.constants;

import android.os.Environment;

public class Constants {

	public static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();

	/** The app's folder on external storage. */
	public static final String LOCAL_PATH = EXTERNAL_STORAGE_DIRECTORY + "/pdfReader/" + "45f0df33f4d0d51cd23cae6a07faa5b4";

	/** Where the editions are downloaded; file names are appended to it. */
	public static final String PDF_LOCAL_PATH = LOCAL_PATH + "/pdf/";

	/** The full-screen advertisements' images. */
	public static final String BIG_IMAGE_PATH = LOCAL_PATH + "/BigImages";

	public static final boolean isSubscription = true;

	/** The magazine server's base URL, a setting: runs and tests point it at this machine. */
	public static String SERVER_URL = "http://magazines.example/version4/";
}
