/*
 * Each server call is a static method that posts a URL-encoded form to SERVER_URL plus the call
 * name and answers the response body as text. Every call except productPurchase sends the fixed
 * APP_ID; productPurchase takes the app id from its caller. A status other than 200 becomes a
 * ClientProtocolException, an IOException subtype, so callers that catch IOException cover it too.
 * Nothing is cached or retried.
 */
package com.selretra.artist.util;

import com.selretra.artist.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;

/**
 * The calls to the magazine server; each answers the server's response text.
 */
public class PdfServerRequest {

	/**
	 * Sent as appId by the calls below; CustomPDFViewerActivity also uses it to name its log
	 * folder and to derive its file key.
	 */
	public static final String APP_ID = "45f0df33f4d0d51cd23cae6a07faa5b4";

	/** The catalogue, with its dynamic texts, as the user with this guid may see it. */
	public static String getMagazines(String guid) throws ClientProtocolException, IOException {
		return post("getMagazines", "appId", APP_ID, "guid", guid, "device", "android");
	}

	/** "invalid" for wrong credentials, else the user's details. */
	public static String authenticateUser(String userName, String password, String guid) throws ClientProtocolException, IOException {
		return post("authenticateUser", "appId", APP_ID, "username", userName, "password", password, "guid", guid);
	}

	public static String logout(String guid) throws ClientProtocolException, IOException {
		return post("logout", "appId", APP_ID, "guid", guid);
	}

	public static String updateSubscription(String receipt, String guid, boolean isRestore) throws ClientProtocolException, IOException {
		// The flag is sent as "1" or "0".
		return post("updateSubscription", "appId", APP_ID, "receipt", receipt, "guid", guid, "isRestore", isRestore ? "1" : "0");
	}

	public static String updateDownloadCount(String url, String guid) throws ClientProtocolException, IOException {
		return post("updateDownloadCount", "appId", APP_ID, "url", url, "guid", guid);
	}

	public static String productPurchase(String appId, String identifier, String guid) throws ClientProtocolException, IOException {
		return post("productPurchase", "appId", appId, "identifier", identifier, "guid", guid);
	}

	/** Posts the names and values, as a form, to the server's call and answers its response. */
	private static String post(String call, String... params) throws ClientProtocolException, IOException {
		StringBuilder form = new StringBuilder();
		// Params alternate name and value, so their count must be even, because an odd count makes
		// params[i + 1] run past the end. Only values are encoded: ("appId", "x", "guid", "a b")
		// gives appId=x&guid=a+b.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER_URL + call).openConnection();
		// Only the connect timeout is set, and the read timeout keeps its default.
		connection.setConnectTimeout(20000);
		// With output enabled and a body written, HttpURLConnection sends the request as a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request if needed and waits for the status; any code other
		// than 200 fails, even another 2xx code.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new ClientProtocolException(call + ": the server answered " + connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// The whole body is buffered before decoding as UTF-8, so a multi-byte character split
		// between two reads still decodes whole.
		while ((count = in.read(buffer)) != -1) {
			response.write(buffer, 0, count);
		}
		in.close();
		return response.toString("UTF-8");
	}
}
