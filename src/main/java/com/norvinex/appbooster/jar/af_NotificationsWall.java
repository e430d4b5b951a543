/*
 * Runs the notifications dialog, built on the manager's list adapter. Its switcher vs holds the
 * list as child 0 and a WebView as child 1, used for the feedback form or other web content, and a
 * second switcher bvs is moved in step with it. show logs an event, hides the manager's bar,
 * refreshes the count, sets up the starting child and then opens the dialog. Pages in the WebView
 * call close or refresh through a script bridge, and each call is relayed as a Message to the
 * handler. Closing from the web child steps back to the list unless forced. Closing from the list
 * sends the adapter's printables, dismisses the dialog and shows the bar again.
 */
package com.norvinex.appbooster.jar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.xml.af_xml_animations;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

public class af_NotificationsWall extends Dialog implements af_Config {

	/**
	 * swich uses this to choose its animations: FEEDBACK slides and hides bvs, anything else
	 * fades.
	 */
	public enum MODE {FEEDBACK, WEBVIEW};
	
	final Context context;
	final af_xml_notificationswall notificationsView;
	/**
	 * Remembered so that swich(null, ...) on the way back uses the reverse of the animation used
	 * on the way forward. It is null when the dialog opens on the list.
	 */
	MODE previous_type;
	/**
	 * When true, close dismisses the dialog even while the web child is showing.
	 */
	private boolean forceFeedback = false;

	public void show(boolean forceFeedback){
		this.forceFeedback = forceFeedback;
		// A forced-feedback opening logs a different event code from a normal opening.
		if(forceFeedback)
			new af_db.setEventAsyncTask().execute(context, null, "13", false);
		else
			new af_db.setEventAsyncTask().execute(context, null, "4", false);
		// update notifications status
		af_NotificationsManager.getInstance().HideBar();
		af_NotificationsManager.getInstance().updateUICount(true);
		// This must run before super.show, so the dialog appears already on the right child.
		initBeforeDisplay(forceFeedback);
		super.show();
	}
	public af_NotificationsWall(Context context) {
		// A dialog theme with no title and a transparent decor background, so only the content
		// view's own drawing shows.
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(0x00ffffff);
		
		this.context = context;

		// init view
		notificationsView = new af_xml_notificationswall(context);
		setContentView(notificationsView);

		setCancelable(true);
		
		// The manager keeps references to the title and the read button, and the adapter gets this
		// dialog as its parent. getInstance() is dereferenced directly, so the manager must exist
		// before this dialog is built.
		af_NotificationsManager.getInstance().setNotificationsWallTitle(notificationsView.tv_notifications);
		af_NotificationsManager.getInstance().setNotificationsWallReadButton(notificationsView.tv_clear);
		af_NotificationsManager.getInstance().getAdapter().setParent(this);
		
		notificationsView.lv.setAdapter(af_NotificationsManager.getInstance().getAdapter());
		
		// set listeners
		View.OnClickListener oclclose = new View.OnClickListener() {
			public void onClick(View v) {
				// Both buttons share this listener, but only the close button passes forceClose
				// true. Back from the web child returns to the list, while the close button
				// dismisses the dialog.
				close(v.getId() == notificationsView.id_tv_close);
			}
		};
		notificationsView.tv_close.setOnClickListener(oclclose);
		notificationsView.tv_back.setOnClickListener(oclclose);
		
		notificationsView.tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is redrawn only when allRead reports true.
				if (af_NotificationsManager.getInstance().allRead())
					af_NotificationsManager.getInstance().getAdapter().notifyDataSetChanged();
			}
		});
		
		notificationsView.tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs an event, then moves forward to the feedback form with the URL placeholders
				// filled in by tweakUrl.
				new af_db.setEventAsyncTask().execute(context, null, "8", false);
				// show feedback with the corresponding title, in FEEDBACK mode
				swich(MODE.FEEDBACK,
						af_Network.tweakUrl(context,"https://feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]",null,0),
						af_lang.getInstance(context).getLocalizedString("SENDFEEDBACK"));
			}
		});
		
		// init web view
		notificationsView.wv.clearCache(true);
		notificationsView.wv.getSettings().setJavaScriptEnabled(true);
		notificationsView.wv.setVerticalScrollbarOverlay(true);
		
		// Before API 17 a page's script could reach the whole bridge object through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			notificationsView.wv.addJavascriptInterface(new JavaScriptInterface(handler), "Android");
		
		// WebChromeClient for the webkit loading pb
		notificationsView.wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int p) {
				// Each URL load makes the progress bar visible, and it is hidden again only once
				// progress reaches 100.
				if(p == 100) {
					notificationsView.pb.setVisibility(View.GONE);
				}
			}
		});
		
		// WebViewClient to avoid Market link to open in the webview
		notificationsView.wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(context, "error: "+description, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// market: links are handed to the system with ACTION_VIEW, and returning true
				// keeps the WebView from loading them. Every other URL loads in place.
				if(url != null && url.startsWith("market://")) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});
	}
	
	//here we set the title
	public void initBeforeDisplay(boolean forceFeedback)
	{
		// Forced feedback loads the form at once and jumps to child 1 with no animation. It sets
		// previous_type to FEEDBACK so the later step back slides down and shows bvs again.
		if (forceFeedback == true){
			notificationsView.pb.setVisibility(View.VISIBLE);
			notificationsView.wv.loadUrl(af_Network.tweakUrl(context,"https://feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]",null,0));
			notificationsView.bvs.setVisibility(View.GONE);
			notificationsView.vs.setDisplayedChild(1);
			notificationsView.tv_notifications.setText(af_lang.getInstance(context).getLocalizedString("SENDFEEDBACK"));
			previous_type = MODE.FEEDBACK;
		}else{
			notificationsView.bvs.setVisibility(View.VISIBLE);
			notificationsView.vs.setDisplayedChild(0);
			previous_type = null;
		}
	}
	
	// Manages transitions between the list and the feedback or the web content
	public void swich(MODE type, String url, String title_str) {
		// if type is null, use the previous used type one more time
		if(type == null) {
			// close always passes null, so the step back reuses the mode that was used on the way
			// forward.
			type = previous_type;
		}
		// The direction comes from the current child, not from type: from the list it goes
		// forward, otherwise back. url and title_str are used only going forward, which is why
		// nulls are fine when going back.
		if(notificationsView.vs.getDisplayedChild() == 0) {
			notificationsView.pb.setVisibility(View.VISIBLE);
			notificationsView.wv.loadUrl(url);
			
			if(type == MODE.FEEDBACK) {
				notificationsView.vs.setInAnimation(af_xml_animations.slide_up_in());
				notificationsView.bvs.setVisibility(View.GONE);
			}
			else {
				notificationsView.vs.setInAnimation(af_xml_animations.fade_in(null));
			}
			// The outgoing list gets a no-op animation as long as the incoming one, so it stays
			// put while the web child slides or fades in over it.
			notificationsView.vs.setOutAnimation(af_xml_animations.no_anim(notificationsView.vs.getInAnimation().getDuration()));
			notificationsView.vs.showNext();
			
			// bvs is advanced together with vs, and both step back together, so the two stay
			// paired.
			notificationsView.bvs.showNext();
			
			notificationsView.tv_notifications.setText(title_str);
			
			previous_type = type;
		}
		else {
			// Stops the page and redraws the list so any read-state changes show on return.
			notificationsView.wv.stopLoading();
			af_NotificationsManager.getInstance().getAdapter().notifyDataSetChanged();
			
			if(type == MODE.FEEDBACK) {
				notificationsView.vs.setOutAnimation(af_xml_animations.slide_down_out());
				notificationsView.bvs.setVisibility(View.VISIBLE);
			}
			else {
				notificationsView.vs.setOutAnimation(af_xml_animations.fade_out(null));
			}
			notificationsView.vs.setInAnimation(af_xml_animations.no_anim(notificationsView.vs.getOutAnimation().getDuration()));
			
			// Going forward replaced the title with title_str, so the manager restores its own
			// title here.
			af_NotificationsManager.getInstance().setNotificationsWallTitle(notificationsView.tv_notifications);
			notificationsView.vs.showPrevious();
			notificationsView.bvs.showPrevious();
			
		}
	}
	
	// Android - JS communication
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The action string travels in the message's bundle. A missing or unknown action is
			// ignored.
			String action = msg.getData().getString("action"); 
			if(action != null && action.equals("close"))
				close(false);
			else if(action != null && action.equals("refresh")) {
				af_NotificationsManager.refresh(notificationsView.wv);
			}
        }
	};
	
	public class JavaScriptInterface {
	    Handler mHandler;

	    JavaScriptInterface(Handler handler) {
	        mHandler = handler;
	    }

	    @JavascriptInterface
	    public void close() { 
			Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("action", "close");
            msg.setData(bundle);
            mHandler.sendMessage(msg); 
		}
			
		@JavascriptInterface
		public void refresh() {
			Message msg = mHandler.obtainMessage();
	        Bundle bundle = new Bundle();
	        bundle.putString("action", "refresh");
	        msg.setData(bundle);
	        mHandler.sendMessage(msg);
		}
	}
	
	private void close(boolean forceClose) {
		// The dialog is dismissed when it was opened for forced feedback, when the close button
		// forced it, or when the list is already showing. From the web child it first steps back,
		// so the switchers end on the list side. In every other case close only steps back to the
		// list.
		if(forceFeedback || forceClose || notificationsView.vs.getDisplayedChild() == 0) {
	    	if(notificationsView.vs.getDisplayedChild() != 0)
	    		swich(null,null,null);
	    	
	    	// Sends the adapter's printables with the manager's sdktoken in the background before
	    	// dismissing. The bar that show hid is then restored.
	    	new af_Network.sendEventsAsyncTask(context).execute(af_NotificationsManager.getInstance().getAdapter().getPrintables(), af_NotificationsManager.getInstance().sdktoken);
	    	
	        dismiss();
	        af_NotificationsManager.getInstance().ShowBar();
		}
		else
			swich(null, null, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same logic as the back button and is consumed. Other keys return false
        // here without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	close(false);
	        return true;
	    }
	    else
	    	return false;
	}
}
