/*
 * Builds the full-screen notifications wall as one RelativeLayout. It has a black top bar with a
 * title count and a close control, and a central ViewSwitcher vs that flips between a ListView and
 * a WebView with a centered spinner. Below that, a ViewSwitcher bvs flips between a row with two
 * buttons and a single back button, and a bottom bar holds a "powered by" logo. Its views are
 * public, so the calling code fills the list, updates the title count, wires clicks and switches
 * the two switchers. Button icons are loaded only when the screen is not classed as small and
 * low-resolution.
 */
package com.norvinex.appbooster.jar.xml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Reflect;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.views.af_gradientbutton;

public class af_xml_notificationswall extends RelativeLayout implements af_Config {
	final int id_rl_top = 4;
	final int id_tv_notifications = 5;
	final int id_bvs = 7;
	final public int id_tv_close = 8;
	final int id_tv_clear = 10;
	final int id_rl_bottom = 11;
	final int id_tv_send = 12;
	public final ListView lv;
	public final ViewSwitcher bvs, vs;
	public final TextView tv_notifications, tv_back;
	public final af_gradientbutton tv_send, tv_clear;
	public final TextView tv_close;
	public final WebView wv;
	public final ProgressBar pb;
	public final ImageView iv_logo;

	int[] buttons_colors = {0xff3a3a3a, 0xff2e2e2e};

	
	public af_xml_notificationswall(Context c) {
		super(c);
		// The default is true, so when the reflected screen fields are not available the button
		// icons are left out.
		boolean small_lowres_screen = true;
		af_lang lang = af_lang.getInstance(c);
		float density = c.getResources().getDisplayMetrics().density;
		Display display = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The masked screenLayout gives the size class. The screen counts as small and
		// low-resolution when that class is small, or when it is in portrait with low density.
		if (af_Reflect.has_densityDpi() && af_Reflect.has_screenLayout()) {
			int screenSize = af_Reflect.try_get_screenLayout(getResources().getConfiguration()) &
					af_Reflect.SCREENLAYOUT_SIZE_MASK;
			int densityDpi = af_Reflect.try_get_densityDpi(c.getResources().getDisplayMetrics());
			small_lowres_screen = (screenSize == af_Reflect.SCREENLAYOUT_SIZE_SMALL) ||
					((display.getHeight() > display.getWidth()) && (densityDpi == af_Reflect.DENSITY_LOW));
		}

		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// 10 dp side padding and 2 dp top padding around the whole wall, with no bottom padding.
		this.setPadding((int) (10*density + 0.5f),(int)(2*density+0.5f),(int)(10.0f*density+0.5f),0);
		// Alpha 0xf2 is nearly opaque black, so whatever lies behind shows only faintly.
		setBackgroundColor(0xf2000000);
		
		RelativeLayout rl_top = new RelativeLayout(c);
		rl_top.setId(id_rl_top);
		rl_top.setBackgroundColor(0xff000000);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rl_top.setLayoutParams(lp);
		rl_top.setPadding(0, (int)(2*density+0.5f), 0, (int)(2*density+0.5f));
		addView(rl_top);

		tv_notifications = new TextView(c);
		tv_notifications.setId(id_tv_notifications);
		tv_notifications.setTextColor(0xffffffff);
		tv_notifications.setTypeface(Typeface.DEFAULT_BOLD);
		// The title starts with a count of zero in parentheses, and the caller rewrites it.
		tv_notifications.setText(lang.getLocalizedString("NOTIFICATION")
				+ " (0)");
		lp =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv_notifications.setLayoutParams(lp);
		rl_top.addView(tv_notifications);
		
		tv_close = new TextView(c);
		tv_close.setId(id_tv_close);
		tv_close.setText(lang.getLocalizedString("CLOSE"));
		tv_close.setTextColor(0xffffffff);
		tv_close.setTypeface(Typeface.DEFAULT_BOLD);
		lp =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The close control is pinned right and spans the title's top and bottom edges, so both
		// sit on the same line.
		lp.addRule(RelativeLayout.ALIGN_TOP, tv_notifications.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, tv_notifications.getId());
		tv_close.setLayoutParams(lp);
		// The padding set first spaces the 20 dp image that af_ImageLoader loads for this view
		// from its text.
		tv_close.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
		af_ImageLoader.start((int)(20.0f*density+0.5f),
				"http://static-assets.example/sdk/android/close.png", tv_close, 2, false);
		rl_top.addView(tv_close);
		
		iv_logo = new ImageView(c);
		
		LinearLayout ll_buttons = new LinearLayout(c);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		ll_buttons.setLayoutParams(lp);

		LinearLayout.LayoutParams llp;

		tv_clear = new af_gradientbutton(c, false);
		tv_clear.setId(id_tv_clear);
		tv_clear.setText(lang.getLocalizedString("ALLREAD"));
		tv_clear.setShadowLayer(1.0f, 0.0f, -1.0f, 0xff444444);
		tv_clear.setGravity(Gravity.CENTER);

		// The clear button has weight 10, the spacer weight 1 and the send button weight 10. Each
		// button gets 10/21 of the row and the gap gets 1/21. The height is 35 dp in portrait and
		// 30 dp otherwise; at density 2 in portrait that is 35*2+0.5 = 70.5, truncated to 70 px.
		llp = new LinearLayout.LayoutParams(0,
				(int) ((display.getHeight() > display.getWidth() ? 35 : 30)*density+0.5f),
				10.0f);
		if (!small_lowres_screen) {
			tv_clear.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
			af_ImageLoader.start((int) (20.0f*density+0.5f), "http://static-assets.example/sdk/android/read.png",
					tv_clear, 0, false);
		}
		tv_clear.setLayoutParams(llp);
		tv_clear.setPadding((int) (5.0f*density+0.5f), (int) (5.0f*density+0.5f),
				(int) (5.0f*density+0.5f), (int) (5.0f*density+0.5f));
		ll_buttons.addView(tv_clear);
		
		// A zero-size view whose weight alone makes the gap between the two buttons.
		View dummy = new View(c);
		llp = new LinearLayout.LayoutParams(0,
				0,
				1.0f);
		dummy.setLayoutParams(llp);
		ll_buttons.addView(dummy);
		
		tv_send = new af_gradientbutton(c, true);
		tv_send.setId(id_tv_send);
		tv_send.setText(lang.getLocalizedString("SENDFEEDBACK"));
		tv_send.setTextColor(0xffffffff);
		tv_send.setShadowLayer(1.0f, 0.0f, -1.0f, 0xff444444);
		// One line with MARQUEE ellipsizing keeps a long localized label on a single line at the
		// fixed button height.
		tv_send.setLines(1);
		tv_send.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv_send.setScrollContainer(false);
		tv_send.setGravity(Gravity.CENTER);
		llp = new LinearLayout.LayoutParams(0,
				(int) ((display.getHeight() > display.getWidth() ? 35 : 30)*density+0.5f),
				10.0f);
		if (!small_lowres_screen) {
			tv_send.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
			af_ImageLoader.start((int) (20.0f*density+0.5f), "http://static-assets.example/sdk/android/feedback.png",
					tv_send, 0, false);
		}
		tv_send.setLayoutParams(llp);
		tv_send.setPadding((int) (5.0f*density+0.5f), (int) (5.0f*density+0.5f),
				(int) (5.0f*density+0.5f), (int) (5.0f*density+0.5f));
		ll_buttons.addView(tv_send);
		
		// tv_back is built as an af_gradientbutton but stored in a TextView field. Its icon goes
		// through start_hidden rather than start, and its width wraps its content.
		tv_back = new af_gradientbutton(c, false);
		tv_back.setText(lang.getLocalizedString("BACK"));
		tv_back.setTextColor(0xffffffff);
		tv_back.setShadowLayer(1.0f, 0.0f, -1.0f, 0xff444444);
		tv_back.setGravity(Gravity.CENTER);
		if (!small_lowres_screen) {
			tv_back.setCompoundDrawablePadding((int) (5.0f*density+0.5f));
			af_ImageLoader.start_hidden((int) (20.0f*density+0.5f), "http://static-assets.example/sdk/android/back.png",
					tv_back, 0, false);
		}
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				(int) ((display.getHeight() > display.getWidth() ? 35 : 30)*density+0.5f));
		tv_back.setLayoutParams(llp);
		tv_back.setPadding((int) (5.0f*density+0.5f), (int) (5.0f*density+0.5f),
				(int) (10.0f*density+0.5f), (int) (5.0f*density+0.5f));

		// The bottom bar is pinned to the parent's bottom and holds only the logo. bvs is placed
		// above it by id.
		RelativeLayout rl_bottom = new RelativeLayout(c);
		rl_bottom.setId(id_rl_bottom);
		rl_bottom.setBackgroundColor(0xff000000);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rl_bottom.setLayoutParams(lp);
		addView(rl_bottom);
		
		TextView tv_logo = new TextView(c);
		tv_logo.setTextColor(0xffffffff);
		tv_logo.setText(lang.getLocalizedString("POWEREDBY"));
		tv_logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
		tv_logo.setPadding(0, 0, 0, (int) (2.0f*density+0.5f));
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		tv_logo.setCompoundDrawablePadding((int) (2.0f*density+0.5f));
		af_ImageLoader.start((int)(14.0f*density+0.5f),
				"http://static-assets.example/sdk/android/brand_logo.png", tv_logo, 2, false);
		tv_logo.setLayoutParams(lp);
		// The logo starts INVISIBLE but still takes up its space in the bar. The caller is left to
		// show it.
		tv_logo.setVisibility(View.INVISIBLE);
		rl_bottom.addView(tv_logo);
		
		final Context context = c;
		// Both dialog buttons share this listener. The positive button opens a web page and
		// records event "16", and any other button dismisses the dialog and records event "17".
		DialogInterface.OnClickListener logopopupclicker = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://vendor-home.example/fromsdk")));
					new af_db.setEventAsyncTask().execute(context, null, "16", false);
				} else {
					dialog.dismiss();
					new af_db.setEventAsyncTask().execute(context, null, "17", false);
				}
			}
		};

		tv_logo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Each tap builds and shows a new yes/no dialog using the captured context.
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setMessage(af_lang.getInstance(context).getLocalizedString("PROMPT_GO_TO_NORVINEX"));
				b.setPositiveButton(android.R.string.yes, logopopupclicker);
				b.setNegativeButton(android.R.string.no, logopopupclicker);
				b.create().show();
			}
			
		});
		
		// Child 0 is the button row and child 1 is the back button, so the caller switches between
		// them by index or with showNext.
		bvs = new ViewSwitcher(c);
		bvs.setId(id_bvs);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, id_rl_bottom);
		bvs.setLayoutParams(lp);
		bvs.setPadding(0, (int) (5.0f*density+0.5f), 0, (int) (5.0f*density+0.5f));
		bvs.setBackgroundColor(0xff000000);
		bvs.addView(ll_buttons);
		bvs.addView(tv_back);
		addView(bvs);
		
		
		// vs fills the space between the top bar and bvs. Child 0 is the list and child 1 is the
		// web frame.
		vs = new ViewSwitcher(c);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, id_rl_top);
		lp.addRule(RelativeLayout.ABOVE, id_bvs);
		vs.setLayoutParams(lp);
		addView(vs);
		
		lv = new ListView(c);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lv.setBackgroundColor(0xffffffff);
		lv.setLayoutParams(lp);
		lv.setVerticalScrollBarEnabled(false);
		// The dividers are set to zero height; rows built by af_xml_notification draw their own 1
		// dp top and bottom lines.
		lv.setDividerHeight(0);
		vs.addView(lv);
		
		FrameLayout fl = new FrameLayout(c);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		fl.setLayoutParams(lp);
		
		pb = new ProgressBar(c);
		pb.setIndeterminate(true);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		pb.setLayoutParams(flp);

		wv = new WebView(c);
		flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		wv.setLayoutParams(flp);

		// The WebView is added before the ProgressBar, so the spinner draws centered on top of the
		// page while it loads.
		fl.addView(wv);
		fl.addView(pb);
		vs.addView(fl);
	}
}
