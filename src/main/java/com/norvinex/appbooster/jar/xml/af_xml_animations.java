/*
 * Static factories for the short view animations used in the UI: slides by one full view height,
 * 400 ms fades, a horizontal scale between half and full width, and a translation with zero
 * offsets that only runs for a given time. Each factory returns a new, unstarted Animation. Most
 * of them attach the optional listener. getAnimationListener builds a listener that changes a
 * TextView's text color when an animation starts and when it ends.
 */
package com.norvinex.appbooster.jar.xml;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class af_xml_animations {
	/**
	 * Y moves from 1.0 to 0.0 of the view's own height, so the view enters from one full height
	 * below its resting place over 300 ms. ZORDER_BOTTOM draws it beneath other views that are
	 * animating at the same time.
	 */
	public static Animation slide_up_in() {
		Animation animSlideUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animSlideUp.setDuration(300);
		animSlideUp.setZAdjustment(Animation.ZORDER_BOTTOM);
		return animSlideUp;
	}

	/**
	 * Mirrors slide_up_in: Y goes from 0.0 to 1.0 of the view's own height, so the view leaves
	 * downward by its full height over 300 ms.
	 */
	public static Animation slide_down_out() {
		Animation slidedown =  new TranslateAnimation(
			 	Animation.RELATIVE_TO_SELF, 0.0f,
       			Animation.RELATIVE_TO_SELF, 0.0f,
       			Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f
       			);
 	   		slidedown.setDuration(300);
 	   		slidedown.setZAdjustment(Animation.ZORDER_BOTTOM);
 	   		return slidedown;
	}

	public static Animation fade_out(AnimationListener l) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.0f);
		alphaAnimation.setDuration(400);
		// A null listener is skipped, so callers can pass null when they need no callbacks.
		if (l != null)
			alphaAnimation.setAnimationListener(l);
		return alphaAnimation;
	}

	public static Animation fade_in(AnimationListener l) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1);
		alphaAnimation.setDuration(400);
		if (l != null)
			alphaAnimation.setAnimationListener(l);
		return alphaAnimation;
	}

	/**
	 * Only X scales, from 0.5 to 1, and Y stays at 1. The X pivot is a full parent width and the Y
	 * pivot is the view's bottom edge.
	 */
	public static Animation expands(AnimationListener l) {
		ScaleAnimation sc = new ScaleAnimation(0.5f, 1f, 1f, 1f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		sc.setDuration(300);
		if (l != null)
			sc.setAnimationListener(l);
		return sc;
	}

	/**
	 * The reverse of expands: X shrinks from 1.0 to 0.5 with the same pivots and the same 300 ms
	 * duration.
	 */
	public static Animation collapse(AnimationListener l) {
		ScaleAnimation sc = new ScaleAnimation(1.0f, 0.5f, 1f, 1f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		sc.setDuration(300);
		if (l != null)
			sc.setAnimationListener(l);
		return sc;
	}

	/**
	 * Every delta is zero, so the view never moves and only the duration matters, for example to
	 * hold a view still or to time a listener.
	 */
	public static Animation no_anim(long duration) {
		TranslateAnimation t = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		t.setDuration(duration);
		return t;
	}
	
	/**
	 * The value -42 for either color skips that change. For example, color_begin -42 with
	 * color_end 0xff000000 leaves the color unchanged at the start and sets it to opaque black at
	 * the end.
	 */
	public static AnimationListener getAnimationListener(final TextView tv, final int color_begin, final int color_end) {
		AnimationListener l = new AnimationListener() {

				public void onAnimationStart(Animation animation) {
					if (color_begin != -42) {
						tv.setTextColor(color_begin);
					}
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					if (color_end != -42) {
						tv.setTextColor(color_end);
					}
				}

			};
		return l;
	}
}
