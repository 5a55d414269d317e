/*
 * Extracts each entry of the zip at zipFile under the location folder, keeping the entry's
 * relative path and creating parent folders as needed. Nothing happens until unzip is called. An
 * IOException stops the extraction and is logged, not rethrown, so entries already written stay on
 * disk.
 */
package com.selretra.artist.util;

import com.selretra.artist.activity.CustomPDFViewerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a folder.
 */
public class Decompress {

	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File target = new File(location, ze.getName());
				if (ze.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					int count;
					// At the end of the current entry, not of the archive, read answers -1, so
					// this loop copies one file.
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
				zin.closeEntry();
			}
			zin.close();
		} catch (IOException e) {
			CustomPDFViewerActivity.LOG.error("Decompress.....can't unzip " + zipFile + ": " + e.getMessage());
		}
	}
}
