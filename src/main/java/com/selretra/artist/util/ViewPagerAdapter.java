/*
 * Gives a ViewPager one ImageView per entry of images; each view is built when the pager asks for
 * its position and removed when the pager drops it. The two names preview.png and
 * internetImage.png are loaded from the app's assets, and any other entry is treated as a file
 * path. Every page gets the edition's modified date as its content description.
 */
package com.selretra.artist.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selretra.artist.model.PdfInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The pages of an edition's preview, one image a page: a file's path, or the name of a placeholder in the assets.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<String> images;
	private PdfInfo pdfInfo;

	public ViewPagerAdapter(Context context, ArrayList<String> images, PdfInfo pdfInfo) {
		this.context = context;
		this.images = images;
		this.pdfInfo = pdfInfo;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setContentDescription(pdfInfo.getModifiedDate());
		imageView.setImageBitmap(loadImage(images.get(position)));
		container.addView(imageView);
		return imageView;
	}

	private Bitmap loadImage(String image) {
		// A file that doesn't decode, or an asset that can't be opened, gives a null bitmap and so
		// a blank page rather than an error.
		if (!image.equals("preview.png") && !image.equals("internetImage.png")) {
			return BitmapFactory.decodeFile(image);
		}
		try {
			InputStream in = context.getAssets().open(image);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page's key, so an identity check is
		// enough.
		return view == object;
	}
}
