/*
 * Holds one search's text, page number and two arrays of rectangles, plus a single static slot
 * where one result can be stored and read back within the package.
 */
package com.selretra.artist.activity;

import android.graphics.RectF;

class SearchTaskResult {
	public final String searchText;
	public final int pageNumber;
	public final RectF searchBoxes[];
	public final RectF searchBoxes1[];
	static private SearchTaskResult singleton;

	SearchTaskResult(String _searchText, int _pageNumber, RectF _searchBoxes[], RectF[] _searchBoxes1) {
		searchText = _searchText;
		pageNumber = _pageNumber;
		searchBoxes = _searchBoxes;
		searchBoxes1 = _searchBoxes1;
	}

	static public SearchTaskResult get() {
		return singleton;
	}

	static public void set(SearchTaskResult r) {
		singleton = r;
	}
}
