package com.selretra.artist.util;

import com.google.gson.Gson;
import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.model.DynamicText;
import com.selretra.artist.model.PdfInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the magazine server's responses.
 */
public class ResponseParser {

	/** The catalogue's editions, or null where the response is no catalogue. */
	public static ArrayList<PdfInfo> parseMagazines(String response) {
		try {
			String magazines = new JSONObject(response).getJSONArray("magazines").toString();
			return new ArrayList<PdfInfo>(Arrays.asList(new Gson().fromJson(magazines, PdfInfo[].class)));
		} catch (JSONException e) {
			CustomPDFViewerActivity.LOG.error("ResponseParser.....no catalogue in the response: " + e.getMessage());
			return null;
		}
	}

	/** The catalogue's texts; empty ones where it has none. */
	public static DynamicText parseDynamicText(String response) {
		try {
			return new Gson().fromJson(new JSONObject(response).getJSONObject("dynamicText").toString(), DynamicText.class);
		} catch (JSONException e) {
			return new DynamicText();
		}
	}

	/** Whether the server accepted the user. */
	public static boolean parseAuthenticateUserResponse(String response) {
		try {
			return new JSONObject(response).getString("status").equals("success");
		} catch (JSONException e) {
			CustomPDFViewerActivity.LOG.error("ResponseParser.....unreadable authentication response: " + response);
			return false;
		}
	}

	/** Deletes a folder with its content, or a file. */
	public static boolean deleteDirectory(File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		return path.delete();
	}
}
