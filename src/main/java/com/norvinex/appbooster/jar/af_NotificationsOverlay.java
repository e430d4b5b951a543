/*
 * Builds a notification banner in code: a rounded gradient card with an icon, a bold headline, an
 * ellipsized subtitle and a "view" label, plus a close button drawn over its top-right corner.
 * Outside edit mode it registers itself with af_NotificationsManager, which pushes counts into
 * setUnreadCount. That call fades the banner in with the count and the latest title, and six
 * seconds later hides it and reveals the manager's small overlay. The hidden flag is set by hide
 * and cleared only by show(true), and while it is set all count updates are ignored. Clicking the
 * card opens the manager's wall, and clicking the close button hides the banner.
 */
package com.norvinex.appbooster.jar;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.xml.af_xml_animations;

public class af_NotificationsOverlay extends FrameLayout implements af_Config, af_NotificationsManager.af_NotificationsWidget, View.OnClickListener {
	private Context mContext;
	/**
	 * Start and end colours of the card's top-to-bottom gradient.
	 */
	int[] gradient_colors = {0xfff2f2f2, 0xffd6d6d6};
	/**
	 * Once true, setUnreadCount returns at once. hide and show(false) set it, and only show(true)
	 * clears it.
	 */
	boolean hidden = false;
	TextView tv_top, tv_sub;
	
	/**
	 * onClick compares the clicked view's id with this value to tell the close button from the
	 * card. The card itself gets no id.
	 */
	int id_iv_close = 6060;
	
	public af_NotificationsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public af_NotificationsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public af_NotificationsOverlay(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Every constructor ends here. Sizes are in dp and become pixels as dp * density + 0.5,
	 * truncated. For example, at density 1.5 an 8dp margin gives 12.5 and so 12 px.
	 */
	void init(Context context) {
		mContext = context;
		
		// pixel density calculator
		final float scale = mContext.getResources().getDisplayMetrics().density;

		// base overlay
		RelativeLayout overlay = new RelativeLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		lp.setMargins((int)(8 * scale + 0.5f), (int)(8 * scale + 0.5f), (int)(8 * scale + 0.5f), (int)(8 * scale + 0.5f));
		overlay.setLayoutParams(lp);
			// drawing background
			GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient_colors);
			back.setStroke((int)(2 * scale + 0.5f), 0xfff05100);
			back.setCornerRadius((int)(5 * scale + 0.5f));
		overlay.setBackgroundDrawable(back);
		
		// app icon
			int id_iv_icon = 5858;
			ImageView iv_icon = new ImageView(mContext);
			iv_icon.setId(id_iv_icon);
			// Edit mode skips the network image loads so a layout preview can render without them.
			if(!isInEditMode())
				af_ImageLoader.start("http://assets.example/sdk/android/overlay_icon_black.png", iv_icon, false, false);
			
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams((int)(20 * scale + 0.5f), (int)(20 * scale + 0.5f));
			llp.setMargins((int)(5 * scale + 0.5f), (int)(5 * scale + 0.5f), (int)(5 * scale + 0.5f), (int)(5 * scale + 0.5f));
			iv_icon.setLayoutParams(llp);
		overlay.addView(iv_icon);
			
		// toptext
		int id_tv_top = 5959;
		tv_top = new TextView(mContext);
		tv_top.setTextColor(0xff232323);
		tv_top.setId(id_tv_top);
		tv_top.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv_top.setTypeface(Typeface.DEFAULT_BOLD);
		// In a preview the headline gets a placeholder. Otherwise the view registers as a widget
		// so the manager can later fill in the text. If there is no manager instance, nothing
		// registers and count updates never show the banner.
		if(isInEditMode()) {
			tv_top.setText("YOUHAVENOTIFICATIONS");
		}
		else if(af_NotificationsManager.getInstance() != null)
			af_NotificationsManager.getInstance().addNotificationsWidget(this);
		
		llp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Puts the headline to the right of the icon, aligned with its top. This works because the
		// icon's id was set before this rule refers to it.
		llp.addRule(RelativeLayout.RIGHT_OF, id_iv_icon);
		llp.addRule(RelativeLayout.ALIGN_TOP, id_iv_icon);
		tv_top.setLayoutParams(llp);
		
		overlay.addView(tv_top);
		
		// sub text
		tv_sub = new TextView(mContext);
		tv_sub.setTextColor(0xff232323);
		tv_sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv_sub.setEllipsize(TextUtils.TruncateAt.END);
		
		llp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The subtitle sits under the headline and shares its left edge, so it also lines up to
		// the right of the icon.
		llp.addRule(RelativeLayout.ALIGN_LEFT, id_tv_top);
		llp.addRule(RelativeLayout.BELOW, id_tv_top);
		tv_sub.setLayoutParams(llp);
		
		overlay.addView(tv_sub);
		
		// view text
		TextView tv_view = new TextView(context);
		tv_view.setTextColor(0xff232323);
		tv_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		if(isInEditMode()) {
			tv_view.setText("VIEW");
		}
		else {
			tv_view.setText(af_lang.getInstance(mContext).getLocalizedString("VIEW"));
		}
		tv_view.setCompoundDrawablePadding((int)(2 * scale + 0.5f));
		if(!isInEditMode())
			af_ImageLoader.start((int)(12 * scale + 0.5f), "http://assets.example/sdk/android/moreArrow.png", tv_view, 2, false);
		
		llp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		llp.setMargins(0, 0, (int)(5 * scale + 0.5f), (int)(5 * scale + 0.5f));
		tv_view.setLayoutParams(llp);
		overlay.addView(tv_view);
		
		// The card is added before the close button, so the FrameLayout draws the button on top of
		// it, pinned top-right by Gravity.RIGHT.
		this.addView(overlay);
		
		// close button
		ImageView iv_close = new ImageView(context);
		iv_close.setId(id_iv_close);
		if(!isInEditMode())
			af_ImageLoader.start("http://assets.example/sdk/android/overlay_close.png", iv_close, false, false);
		lp = new LayoutParams((int)(30 * scale + 0.5f), (int)(30 * scale + 0.5f), Gravity.RIGHT);
		iv_close.setLayoutParams(lp);

		this.addView(iv_close);
		
		// initially gone
		if(!isInEditMode())
			this.setVisibility(View.GONE);
		
		// The card and the close button share one onClick, which tells them apart by id.
		overlay.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Any click that is not the close button means the card, which asks the manager to open
		// the wall with false.
		if(v.getId() == id_iv_close)
			hide();
		else
			af_NotificationsManager.getInstance().show(mContext, false);
	}
	
	/* widget implementation */

	@Override
	public void setUnreadCount(int fullCount, int nonpubCount) {
		// After hide or show(false), nothing here changes the banner until show(true) runs.
		if(hidden)
			return;
		
		// show if we have notifications
		if(nonpubCount > 0 && this.getVisibility() != View.VISIBLE) {
			tv_top.setText(String.format(af_lang.getInstance(mContext).getLocalizedString("YOUHAVEXNOTIFICATIONS"), fullCount));
			tv_sub.setText(af_NotificationsManager.getInstance().getLastTitle());
			this.setAnimation(af_xml_animations.fade_in(null));
			this.setVisibility(View.VISIBLE);
			
			// hide after 6 seconds + show small overlay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hide();
					View small_overlay = af_NotificationsManager.getInstance().getSmallOverlay();
					if(small_overlay != null && small_overlay.getVisibility() != View.VISIBLE) {
						small_overlay.setAnimation(af_xml_animations.fade_in(null));
						small_overlay.setVisibility(View.VISIBLE);
					}
				}
			}, 6000);
		}
		// otherwise, hide it if it's visible
		else if(this.getVisibility() != View.GONE) {
			this.setAnimation(af_xml_animations.fade_out(null));
			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void hide() {
		// The fade runs only if the banner is not already GONE, but hidden is set in every case.
		if(this.getVisibility() != View.GONE) {
			this.setAnimation(af_xml_animations.fade_out(null));
			this.setVisibility(View.GONE);
		}
		hidden = true;
	}
	
	@Override
	public void show(boolean forced) {
		// show(false) sets hidden without changing visibility, so the banner stays as it is but
		// ignores later counts.
		hidden = !forced;
	}
}
