package com.selretra.artist.util;

import com.selretra.artist.model.PdfInfo;

import java.util.ArrayList;

/**
 * The screen that hosts the grid, told which editions are chosen for deletion.
 */
public interface gridviewnew {

	void isDeleteClicked(ArrayList<PdfInfo> selected);
}
