/*
 * Takes a loaded bitmap as a message on the thread that made this handler and sets it on its
 * ImageView. It then optionally adds a shadow, makes the view visible and may play zoomIn, which
 * af_DrawableLoaderHandler also uses.
 */
package com.norvinex.appbooster.jar.tools;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Made on the UI thread by af_ImageLoader.start: puts the loaded bitmap in its ImageView and shows
 * it.
 */
public class af_ImageLoaderHandler extends Handler {
	final ImageView image;
	final boolean addshadow;
	final boolean zoomin;

	public af_ImageLoaderHandler(ImageView image, String url, boolean addshadow, boolean zoomin) {
		this.image = image;
		this.addshadow = addshadow;
		this.zoomin = zoomin;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap b = msg.getData().getParcelable(af_ImageLoader.BITMAP_EXTRA);
		image.setImageBitmap(b);
		if (addshadow) {
			// BOUNDS outlines the view's rectangle so the elevation shadow follows it. The
			// elevation is 4 dp in pixels, e.g. 8 px at density 2.
			image.setOutlineProvider(ViewOutlineProvider.BOUNDS);
			image.setElevation(4 * image.getResources().getDisplayMetrics().density);
		}
		// A view may start GONE, as in remoteImageShowsOnceLoadedThenComesFromTheCache, and
		// appears only once its bitmap is in.
		image.setVisibility(View.VISIBLE);
		if (zoomin)
			zoomIn(image);
	}

	/* grows the view from half to full size around its centre */
	static void zoomIn(View v) {
		ScaleAnimation sc = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The animation lasts 300 ms and changes only how the view is drawn, not its layout size.
		sc.setDuration(300);
		v.startAnimation(sc);
	}
}
