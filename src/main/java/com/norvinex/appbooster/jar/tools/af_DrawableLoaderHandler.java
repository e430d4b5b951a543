/*
 * Takes a bitmap from an image load and shows it as one of a TextView's four compound drawables,
 * scaled to a fixed height. The bitmap arrives in the message's data bundle under
 * af_ImageLoader.BITMAP_EXTRA. The other three drawables are kept as they were.
 */
package com.norvinex.appbooster.jar.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/**
 * Made on the UI thread by af_ImageLoader.start: puts the loaded bitmap, desired_height high, as
 * the TextView's compound drawable at pos (0 left, 1 top, 2 right, 3 bottom).
 */
public class af_DrawableLoaderHandler extends Handler {
	final int desired_height;
	final TextView image;
	final int pos;
	final boolean zoomin;
	final boolean show;

	public af_DrawableLoaderHandler(int desired_height, TextView image, String url, int pos, boolean zoomin, boolean show) {
		this.desired_height = desired_height;
		this.image = image;
		this.pos = pos;
		this.zoomin = zoomin;
		this.show = show;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap b = msg.getData().getParcelable(af_ImageLoader.BITMAP_EXTRA);
		BitmapDrawable d = new BitmapDrawable(image.getResources(), b);
		// The width keeps the aspect ratio: a 200x100 bitmap with desired_height 40 gets bounds of
		// 80x40. Multiplying before dividing keeps integer division from dropping the fraction
		// early.
		d.setBounds(0, 0, b.getWidth() * desired_height / b.getHeight(), desired_height);
		Drawable[] ds = image.getCompoundDrawables();
		ds[pos] = d;
		// setCompoundDrawables uses the bounds set above rather than the drawable's intrinsic
		// size.
		image.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
		if (show)
			image.setVisibility(View.VISIBLE);
		if (zoomin)
			af_ImageLoaderHandler.zoomIn(image);
	}
}
