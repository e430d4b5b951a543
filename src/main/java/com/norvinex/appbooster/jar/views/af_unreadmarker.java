package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class af_unreadmarker extends View {

	private final GradientDrawable mDrawable;
	
	final int[] unread_colors = { 0xFFF16311, 0xFFFE1818 };
	
	public af_unreadmarker(Context context, int gradientwidth, int gradientheight) {
		super(context);
		
		mDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, unread_colors);
		
		mDrawable.setBounds(0, 0, gradientwidth, gradientheight);
	}
	
	protected void onDraw(Canvas canvas)
    {
                mDrawable.draw(canvas);
    }

	public GradientDrawable getDrawable() {
		return mDrawable;
	}
}
