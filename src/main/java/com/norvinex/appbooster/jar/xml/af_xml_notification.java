/*
 * Builds a single notification row from an af_Notification, driven by its read, bgcolor, iconurl,
 * sponsored and goOut fields. The row is a RelativeLayout 68 dp tall, with 1 dp separator lines at
 * top and bottom, an unread marker at the left, and then an icon, a title and a two-line body. The
 * constructor fills in no text and never shows the icon. The caller does that through the public
 * fields. tv_sponsored is null unless the notification is sponsored or goOut, so callers must
 * null-check it.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.views.af_unreadmarker;

public class af_xml_notification extends RelativeLayout implements af_Config {
	/**
	 * These small ids exist only to link children through RIGHT_OF, BELOW and ALIGN rules inside
	 * this layout.
	 */
	final int id_rl_root = 1;
	final int id_iv_icon = 2;
	final int id_tv_title = 3;
	final int id_unread = 4;
	public final TextView tv_title, tv_content, tv_sponsored;
	public final ImageView iv_icon;
	/**
	 * Top-to-bottom gradient for unread rows that have no bgcolor of their own. The second stop
	 * matches the flat color used for read rows.
	 */
	final int[] unread_bg_colors = new int[] {0xfff6f6f6, 0xffeeeeee};
	final int[] sponsored_colors = new int[] {0xff646464, 0xff454545};
	
	public af_xml_notification(Context c, af_Notification notif) {
		super(c);
		float density = c.getResources().getDisplayMetrics().density;
		// The height is 48 dp for the icon plus 12 and 8 dp of spacing, 68 dp in total, and adding
		// 0.5 rounds it to pixels. At density 1.5 this gives 68*1.5+0.5 = 102.5, which truncates
		// to 102 px. The row uses AbsListView params because it is placed in a list.
		AbsListView.LayoutParams alp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, (int) (density*(48 + 12  + 8) + 0.5f));
		this.setLayoutParams(alp);
		// An unread row uses its own bgcolor when one is set, and the gradient otherwise. A read
		// row always uses the flat gray.
		if (!notif.read) {
			if (notif.bgcolor != null)
				setBackgroundColor(notif.bgcolor);
			else
				setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, unread_bg_colors));
		} else {
			setBackgroundColor(0xffeeeeee);
		}

		// A 1 dp white line pinned to the top and a 1 dp gray line pinned to the bottom mark off
		// each row from its neighbours.
		LinearLayout lltop = new LinearLayout(c);
		lltop.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (1.0f * density + 0.5f));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lltop.setLayoutParams(lp);
		addView(lltop);

		LinearLayout llbottom = new LinearLayout(c);
		llbottom.setBackgroundColor(0xffaaaaaa);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (1.0f * density + 0.5f));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		llbottom.setLayoutParams(lp);
		addView(llbottom);

		// The marker is built 4 dp wide and 68 dp tall, but its layout slot is 5 dp wide with a 5
		// dp right margin.
		af_unreadmarker unread = new af_unreadmarker(c, (int)(4.0f*density + 0.5f), (int)((48 +
				12 + 8)*density + 0.5f));
		unread.setId(id_unread);
    	lp = new RelativeLayout.LayoutParams((int)(5.0f*density+0.5f), LayoutParams.FILL_PARENT);
    	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    	lp.setMargins(0, 0, (int)(5.0f*density+0.5f), 0);
    	unread.setLayoutParams(lp);
    	// INVISIBLE rather than GONE keeps the marker's width. Read and unread rows therefore
    	// place the icon and text at the same offset.
    	if (notif.read)
    		unread.setVisibility(View.INVISIBLE);
		addView(unread);
		
		// The icon is 48 dp square with an 8 dp top margin. It starts GONE, so the caller must
		// make it visible once an image is set.
		iv_icon = new ImageView(c);
		iv_icon.setId(id_iv_icon);
		lp = new RelativeLayout.LayoutParams((int) (48*density+0.5f), (int) (48*density+0.5f));
		lp.addRule(RelativeLayout.RIGHT_OF, id_unread);
		lp.setMargins(0, (int) (8*density + 0.5f), (int) (5.0f*density+0.5f), 0);
		iv_icon.setLayoutParams(lp);
		iv_icon.setScaleType(ImageView.ScaleType.FIT_XY);
		iv_icon.setVisibility(View.GONE);
		addView(iv_icon);
		
		tv_title = new TextView(c);
		tv_title.setId(id_tv_title);
		tv_title.setTypeface(Typeface.DEFAULT_BOLD);
		// Read rows show gray text and unread rows show near-black text. tv_content and the goOut
		// label use the same rule.
		tv_title.setTextColor((notif.read) ? 0xff999999 : 0xff171717);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		tv_title.setSingleLine(true);

		tv_title.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
		tv_title.setEllipsize(TextUtils.TruncateAt.END);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, id_iv_icon);
		// With an icon URL, the title's top lines up with the icon. Without one, an 8 dp top
		// margin gives the same vertical start as the icon's margin.
		if(notif.iconurl != null){
			lp.addRule(RelativeLayout.ALIGN_TOP,id_iv_icon);
		} else {
			lp.setMargins(0, (int)(8*density+0.5f), 0, 0);
		}
		tv_title.setLayoutParams(lp);
		addView(tv_title);
		
		// The body sits below the title and lines up with its left edge. It reserves exactly two
		// lines and ellipsizes at the end.
		tv_content = new TextView (c);
		tv_content.setTextColor((notif.read) ? 0xff999999 : 0xff171717);
		tv_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, id_tv_title);
		lp.addRule(RelativeLayout.ALIGN_LEFT, id_tv_title);
		// With an icon URL, the body's bottom is also pinned to the icon's bottom, so the title
		// and body together span the icon's height.
		if(notif.iconurl != null){
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, id_iv_icon);
		}
		tv_content.setLayoutParams(lp);
		tv_content.setLines(2);
		tv_content.setEllipsize(TextUtils.TruncateAt.END);
		addView(tv_content);

		// The sponsored badge is white 9 dp bold text on a rounded dark gradient, placed in the
		// bottom-right corner with 2 dp margins. The sponsored case is checked first, so it wins
		// when goOut is also set.
		if (notif.sponsored) { 
			tv_sponsored = new TextView(c);
			GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					sponsored_colors);
			d.setCornerRadius((int)(4.0f*density+0.5f));
			tv_sponsored.setBackgroundDrawable(d);
			tv_sponsored.setTextColor(0xffffffff);
			tv_sponsored.setPadding((int)(4.0f*density+0.5f), (int)(1.0f*density+0.5f),
					(int)(4.0f*density+0.5f), (int)(1.0f*density+0.5f));
			tv_sponsored.setTypeface(Typeface.DEFAULT_BOLD);
			tv_sponsored.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.setMargins(0, 0, (int) (2.0f*density + 0.5f), (int) (2.0f*density + 0.5f));
			tv_sponsored.setLayoutParams(lp);
			addView(tv_sponsored);
		} else if (notif.goOut) {
			tv_sponsored = new TextView(c);
			tv_sponsored.setTypeface(Typeface.DEFAULT_BOLD);
			tv_sponsored.setTextColor((notif.read) ? 0xff999999 : 0xff171717);
			tv_sponsored.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			tv_sponsored.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.setMargins(0, 0, (int) (1.0f*density + 0.5f), (int) (1.0f*density + 0.5f));
			tv_sponsored.setLayoutParams(lp);
			addView(tv_sponsored);
		} else {
			// tv_sponsored is final, so every branch must assign it, and null is the case callers
			// have to handle.
			tv_sponsored = null;
		}
	}
}
