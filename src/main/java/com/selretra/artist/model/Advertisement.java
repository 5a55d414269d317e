package com.selretra.artist.model;

import java.io.Serializable;

/**
 * A full-screen advertisement, as OnecomsOfflineDataManager stores the advertising side's list.
 */
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;
}
