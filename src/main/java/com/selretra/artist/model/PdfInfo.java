package com.selretra.artist.model;

import java.io.Serializable;

/**
 * An edition of the magazine: what the server's catalogue says of it, and its state on this device.
 */
public class PdfInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// from the server's catalogue
	private String productId;
	private String name;
	private String identifier;
	private String price;
	private boolean isFree;
	private String modifiedDate;
	private String pdfDescription;
	private String thumbImageName;
	private String pdfThumbImage;
	private String pdfFileServerPath;
	private String previewURL;
	private String isPreviewAvailable;
	private String isNew;
	private String isSubscribeOnly;
	private String isLandscape;

	// on this device
	private boolean previewed;
	private boolean downloaded;
	private boolean isZip;
	private boolean encrypted;
	private String absolutePath;

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getPrice() {
		return price;
	}

	public boolean isFree() {
		return isFree;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public String getPdfDescription() {
		return pdfDescription;
	}

	public String getThumbImageName() {
		return thumbImageName;
	}

	public String getPdfThumbImage() {
		return pdfThumbImage;
	}

	public String getPdfFileServerPath() {
		return pdfFileServerPath;
	}

	public String getPreviewURL() {
		return previewURL;
	}

	/** "1" where the edition has a preview, "0" where not. */
	public String isPreviewAvailable() {
		return isPreviewAvailable;
	}

	/** "1" for an edition not yet downloaded since it came out, else "0". */
	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	/** "1" where only subscribers may download the edition. */
	public String getIsSubscribeOnly() {
		return isSubscribeOnly;
	}

	public String getIsLandscape() {
		return isLandscape;
	}

	public void setPreviewed(boolean previewed) {
		this.previewed = previewed;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setIsDownloaded() {
		this.downloaded = true;
	}

	/** Forgets the downloaded copy, whose files are deleted. */
	public void setNotDownloaded() {
		downloaded = false;
		encrypted = false;
		absolutePath = null;
	}

	public boolean isZip() {
		return isZip;
	}

	public void setIsZip(boolean isZip) {
		this.isZip = isZip;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
}
