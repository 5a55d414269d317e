/*
 * Shows the magazine catalogue as rows of up to three editions. It loads the catalogue from the
 * server when the app asks for a refresh or nothing is cached, and falls back to the copy saved
 * offline when there is no network or the fetch fails. The catalogue lives in one of two static
 * caches, a list on phones and rows on tablets, and other screens can null them to force a reload.
 * onPause and each successful load write the cache to offline storage. A delete mode removes
 * chosen downloads, and AES helpers encrypt and decrypt edition files.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.selretra.artist.AppDelegate;
import com.selretra.artist.R;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.model.DynamicText;
import com.selretra.artist.model.PdfInfo;
import com.selretra.artist.util.LazyListAdapterForTab;
import com.selretra.artist.util.OneComAppPrefs;
import com.selretra.artist.util.OnecomsOfflineDataManager;
import com.selretra.artist.util.PdfServerRequest;
import com.selretra.artist.util.ResponseParser;
import com.selretra.artist.util.gridviewnew;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The main screen: the catalogue's editions in a grid of three columns.
 */
public class CustomPDFViewerActivity extends Activity implements gridviewnew {

	/** The app's log, written to the Logs.log that InstructionsScreen sends. */
	public static final Logger LOG = Logger.getLogger("com.selretra.artist");

	public static boolean isAddDisplayed = false;
	public static boolean isFullAdd = false;

	/** The catalogue on phones; null makes the main screen load it again. */
	public static ArrayList<PdfInfo> pdfInfoCache;
	/** The catalogue on tablets, in rows of three; null makes the main screen load it again. */
	public static ArrayList<PdfInfo[]> pdfInfoArrayCache;

	/**
	 * Shared across instances and replaced only by a load whose response held a catalogue; until
	 * then every text is empty.
	 */
	private static DynamicText dynamicText = new DynamicText();

	static {
		// Runs once per class load, so every later LOG call also writes to this file; mkdirs
		// creates the folder on first use.
		File logFile = new File(Constants.EXTERNAL_STORAGE_DIRECTORY + "/pdfreader/" + PdfServerRequest.APP_ID + "/Logs.log");
		logFile.getParentFile().mkdirs();
		try {
			// If the file can't be opened, LOG goes on without this appender and the failure
			// reaches only logcat.
			LOG.addAppender(new FileAppender(new PatternLayout("%d %-5p %m%n"), logFile.getPath()));
		} catch (IOException e) {
			Log.e("CustomPDFViewerActivity", "Can't open " + logFile, e);
		}
	}

	private boolean isTablet;
	private AppDelegate appDelegate;
	private OneComAppPrefs appPrefs;
	private LazyListAdapterForTab adapter;
	private Button deleteButton;
	private ArrayList<PdfInfo> deleteList = new ArrayList<PdfInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Chooses which of the two static caches this screen reads and writes.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		appDelegate = (AppDelegate) getApplication();
		new File(Constants.PDF_LOCAL_PATH).mkdirs();

		appPrefs = OneComAppPrefs.getSingleInstance();
		// A guid is made once per install and from then on identifies the device in the server
		// calls that take one.
		if (!appPrefs.getAppPrefs().contains("guid")) {
			appPrefs.getAppPrefs().edit().putString("guid", UUID.randomUUID().toString()).commit();
		}

		adapter = new LazyListAdapterForTab(this, R.layout.grid_row, new ArrayList<PdfInfo[]>(), dynamicText);
		((ListView) findViewById(R.id.magazineList)).setAdapter(adapter);

		findViewById(R.id.instructionsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CustomPDFViewerActivity.this, InstructionsScreen.class));
			}
		});
		deleteButton = (Button) findViewById(R.id.deleteBtn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteClick();
			}
		});
		LOG.debug("Enter in main screen");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On a tablet the rows are flattened back into a list without their empty slots, so both
		// device types share one null check.
		ArrayList<PdfInfo> magazines = isTablet ? fromRows(pdfInfoArrayCache) : pdfInfoCache;
		// A null cache means nothing was loaded in this process yet or another screen cleared it;
		// the flag is reset first so one request causes one reload.
		if (appDelegate.isRefresh() || magazines == null) {
			appDelegate.setRefresh(false);
			if (appDelegate.isNetworkAvailable(this)) {
				new LoadMagazines().execute();
			} else {
				LOG.debug("No network: showing the catalogue saved last");
				showMagazines(savedMagazines());
			}
		} else {
			showMagazines(magazines);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the offline copy in step with download and delete changes made while the screen
		// was shown.
		saveMagazines();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees every result first, so purchase flows started from this activity
		// finish here; results it doesn't claim go to the default handling.
		if (!appDelegate.getmHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Fetches the catalogue; it keeps what the catalogue saved last says of the downloads. */
	private class LoadMagazines extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				return PdfServerRequest.getMagazines(appPrefs.getAppPrefs().getString("guid", ""));
			} catch (IOException e) {
				// ClientProtocolException is an IOException too, so a bad status also ends up as
				// null and onPostExecute shows the saved catalogue.
				LOG.error("Exception occured while getting the catalogue: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// Read before parsing, because the saved copy is the only record of which editions are
			// already on this device.
			ArrayList<PdfInfo> saved = savedMagazines();
			// A null response and a response without a magazines array are handled alike.
			ArrayList<PdfInfo> magazines = response == null ? null : ResponseParser.parseMagazines(response);
			if (magazines == null) {
				showMagazines(saved);
				return;
			}
			dynamicText = ResponseParser.parseDynamicText(response);
			// Each fresh edition takes the download state of a downloaded saved edition with the
			// same product id. For example, a saved 104 stored at some path makes the fresh 104
			// downloaded at that same path. Saved editions missing from the new catalogue are
			// dropped.
			for (PdfInfo old : saved) {
				for (PdfInfo pdfInfo : magazines) {
					if (old.isDownloaded() && old.getProductId().equals(pdfInfo.getProductId())) {
						pdfInfo.setAbsolutePath(old.getAbsolutePath());
						pdfInfo.setIsZip(old.isZip());
						pdfInfo.setEncrypted(old.isEncrypted());
						pdfInfo.setIsDownloaded();
					}
				}
			}
			showMagazines(magazines);
			// Saved at once, so the merged state survives even if the process dies before onPause.
			saveMagazines();
		}
	}

	private ArrayList<PdfInfo> savedMagazines() {
		OnecomsOfflineDataManager store = OnecomsOfflineDataManager.getSingleInstance();
		return isTablet ? fromRows(store.getOfflineDataForTab()) : store.getOfflineDataForPhone();
	}

	private void saveMagazines() {
		OnecomsOfflineDataManager store = OnecomsOfflineDataManager.getSingleInstance();
		if (isTablet && pdfInfoArrayCache != null) {
			store.saveDataAsOfflineForTab(pdfInfoArrayCache);
		} else if (!isTablet && pdfInfoCache != null) {
			store.saveDataAsOfflineForPhone(pdfInfoCache);
		}
	}

	private void showMagazines(ArrayList<PdfInfo> magazines) {
		// Packs editions three to a row in order: with 7 editions the rows are [0,1,2], [3,4,5]
		// and [6,null,null], where i / 3 picks the row and i % 3 the column.
		ArrayList<PdfInfo[]> rows = new ArrayList<PdfInfo[]>();
		for (int i = 0; i < magazines.size(); i++) {
			if (i % 3 == 0) {
				rows.add(new PdfInfo[3]);
			}
			rows.get(i / 3)[i % 3] = magazines.get(i);
		}
		// Only this device type's cache is updated, but rows are built either way because the
		// adapter shows rows.
		if (isTablet) {
			pdfInfoArrayCache = rows;
		} else {
			pdfInfoCache = magazines;
		}
		// Set before refresh so the redrawn rows use the latest catalogue texts.
		adapter.text = dynamicText;
		adapter.refresh(rows);
	}

	private static ArrayList<PdfInfo> fromRows(ArrayList<PdfInfo[]> rows) {
		if (rows == null) {
			return null;
		}
		ArrayList<PdfInfo> magazines = new ArrayList<PdfInfo>();
		for (PdfInfo[] row : rows) {
			for (PdfInfo pdfInfo : row) {
				if (pdfInfo != null) {
					magazines.add(pdfInfo);
				}
			}
		}
		return magazines;
	}

	/** Starts the delete mode; in it, deletes the chosen editions once confirmed, or leaves it where none is chosen. */
	private void onDeleteClick() {
		// With editions chosen, this returns before the toggle, so the mode stays on until
		// deleteEditions ends it; Cancel changes nothing.
		if (adapter.isReadyToDelete() && !deleteList.isEmpty()) {
			new AlertDialog.Builder(this).setMessage("Delete the " + deleteList.size() + " chosen editions?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteEditions();
						}
					}).setNegativeButton("Cancel", null).show();
			return;
		}
		adapter.setReadyToDelete(!adapter.isReadyToDelete());
		deleteButton.setText(adapter.isReadyToDelete() ? "Done" : "Delete");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void isDeleteClicked(ArrayList<PdfInfo> selected) {
		// Keeps the list object it is given, and deleteEditions later clears that same object.
		deleteList = selected;
		// With none chosen, the button offers to leave the mode; two chosen reads "Delete (2)".
		deleteButton.setText(selected.isEmpty() ? "Done" : "Delete (" + selected.size() + ")");
	}

	private void deleteEditions() {
		for (PdfInfo pdfInfo : deleteList) {
			File file = new File(pdfInfo.getAbsolutePath());
			// For a zipped edition the folder holding its path is removed with all its content;
			// otherwise only the file itself is removed.
			ResponseParser.deleteDirectory(pdfInfo.isZip() ? file.getParentFile() : file);
			// Clears the flag and path, so the next merge in LoadMagazines doesn't carry this
			// edition's download state forward.
			pdfInfo.setNotDownloaded();
			LOG.debug("Deleted edition " + pdfInfo.getProductId());
		}
		deleteList.clear();
		adapter.setReadyToDelete(false);
		deleteButton.setText("Delete");
		adapter.notifyDataSetChanged();
		saveMagazines();
	}

	/** Encrypts a downloaded PDF in place. */
	public void encryptFile(File file, Context context) {
		// Reads and writes the same path, which works because crypt writes to a .tmp sibling and
		// renames it over the target only after every byte is done.
		crypt(file, file, true);
	}

	/** Decrypts an edition to files/tempdecoded.pdf, the file MuPDFActivity opens. */
	public void decryptFile(File file, Context context) {
		// Each decryption replaces the previous temporary file, and the source edition stays
		// encrypted.
		crypt(file, new File(context.getFilesDir(), "tempdecoded.pdf"), false);
	}

	/** AES in CBC mode; an encrypted file starts with its random IV. */
	private static void crypt(File in, File out, boolean encrypt) {
		// The output is built beside the target and renamed into place, so a failure leaves the
		// target as it was and the partial .tmp is deleted.
		File tmp = new File(out.getPath() + ".tmp");
		try {
			// The key is the 16-byte MD5 digest of APP_ID, which gives AES-128.
			SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(PdfServerRequest.APP_ID.getBytes("UTF-8")), "AES");
			InputStream input = new FileInputStream(in);
			OutputStream output = new FileOutputStream(tmp);
			byte[] iv = new byte[16];
			if (encrypt) {
				// Each encryption gets a fresh IV, written unencrypted as the file's first 16
				// bytes so that decryption reads it back before the cipher starts.
				new SecureRandom().nextBytes(iv);
				output.write(iv);
			} else {
				// On a file shorter than 16 bytes, readFully throws an EOFException, which the
				// catch below logs.
				new DataInputStream(input).readFully(iv);
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// From here every write goes through the cipher, and only closing it writes the final
			// padded block, so the close must come before the rename.
			output = new CipherOutputStream(output, cipher);
			byte[] buffer = new byte[8192];
			int count;
			// A 20000-byte PDF is read in chunks of 8192, 8192 and 3616 bytes. Because 20000 is a
			// multiple of 16, PKCS5 adds a full 16-byte block, so the file holds 16 + 20016 =
			// 20032 bytes.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			input.close();
			output.close();
			if (!tmp.renameTo(out)) {
				throw new IOException("can't replace " + out);
			}
		} catch (IOException | GeneralSecurityException e) {
			LOG.error("Exception occured while " + (encrypt ? "encrypting " : "decrypting ") + in + ": " + e);
			tmp.delete();
		}
	}
}
