/*
 * Binds a list of notifications to list rows, and on a row click marks it read, logs a click event
 * and opens its target. Each getView call builds a fresh row view, records the item in printables,
 * starts icon loading and attaches the click handler. On a click, the action string can override
 * the numeric type, then tweakUrl rewrites the URL and the type picks the route. That route is a
 * background lookup then the browser, a webview or feedback mode on the parent wall, or the
 * browser directly. Types 2, 5, 8 and 9 call parent, so setParent must run before such rows are
 * clicked.
 */
package com.norvinex.appbooster.jar.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.af_NotificationsWall;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.util.List;

public class af_NotificationAdapter extends BaseAdapter implements af_Config {
	private Context					c;
	private final List<af_Notification> ns;
	private final af_Printables		printables;

	public class JavaScriptInterface {
		Handler	mHandler;

		JavaScriptInterface(Handler h) {
			mHandler = h;
		}

		/**
		 * Posts a message whose bundle holds action "close" to the handler given at construction;
		 * that handler decides what closing does.
		 */
		public void close() {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("action", "close");
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Shows a cancelable loading dialog, resolves the final URL off the main thread with
	 * af_Network.getapps, then opens it in a new task.
	 */
	class doClickAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog	pd	= null;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(c, "", af_lang.getInstance(c).getLocalizedString("LOADING"), true);
			pd.setCancelable(true);
		}

		@Override
		protected String doInBackground(String... params) {
			return af_Network.getapps(c, params[0]);
		}

		@Override
		protected void onPostExecute(String url) {
			if (url != null) {
				// If the user cancelled the dialog during the lookup it is no longer showing, so
				// the resolved URL is dropped and nothing opens.
				if (pd.isShowing()) {
					pd.dismiss();
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(myIntent);
					notifyDataSetChanged();
				}
			} else {
				pd.dismiss();
			}
		}
	}

	public af_NotificationAdapter(Context c, List<af_Notification> ns) {
		this.ns = ns;
		this.printables = new af_Printables();
		this.c = c;
	}

	public void setContext(Context c) {
		this.c = c;
	}

	public int getCount() {
		// A null list reads as empty; getView indexes ns without a null check and relies on this
		// count.
		if (ns == null) {
			return 0;
		}
		return ns.size();
	}

	public Object getItem(int location) {
		if (ns == null) {
			return null;
		}
		return ns.get(location);
	}

	public long getItemId(int id) {
		return id;
	}

	public af_Printables getPrintables() {
		return printables;
	}

	public View getView(final int position, View v, ViewGroup vg) {
		// The recycled view v is ignored, so a new row view is built every time.
		final af_xml_notification n = new af_xml_notification(c, ns.get(position));
		// The value recorded depends on read state: 14 when read, 3 when unread.
		printables.add(ns.get(position).id, ns.get(position).read ? 14 : 3);

		if (ns.get(position).iconurl != null) {
			af_ImageLoader.start(ns.get(position).iconurl, n.iv_icon, false, ns.get(position).read);
		} else if (ns.get(position).smalliconurl != null) {
			// The small icon size is 20 dp in pixels, rounded: density 2.0 gives 20*2+0.5=40.5,
			// cast to 40.
			af_ImageLoader.start((int) (20.0f * c.getResources().getDisplayMetrics().density + 0.5f), ns.get(position).smalliconurl, n.tv_title, 0, ns.get(position).read);
		}
		// A sponsored label takes precedence over the goOut label and image.
		if (ns.get(position).sponsored) {
			n.tv_sponsored.setText(ns.get(position).sponsoredLabel);
		} else if (ns.get(position).goOut) {
			af_ImageLoader.start((int) (14.0f * c.getResources().getDisplayMetrics().density + 0.5f), ns.get(position).moreImage, n.tv_sponsored, 2, ns.get(position).read);
			n.tv_sponsored.setText(ns.get(position).moreLabel);
		}
		n.tv_title.setText(ns.get(position).title);
		n.tv_content.setText(ns.get(position).content);
		setClicks(n, ns.get(position));
		return n;
	}

	private af_NotificationsWall parent = null;

	public void setParent(af_NotificationsWall parent) {
		this.parent = parent;
	}

	void setClicks(View v, final af_Notification n) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Set read and log the event unless test mode is on */
				if (!n.test) {
					// Only the first click passes true so the database also marks the row read;
					// later clicks just log event "1".
					if (!n.read) {
						n.read = true;
						new af_db.setEventAsyncTask().execute(c, n, "1", true);
					} else {
						new af_db.setEventAsyncTask().execute(c, n, "1", false);
					}
				}
				// Unknown actions leave the existing type unchanged.
				if (n.action != null) {
					if (n.action.equals("url")) {
						n.type = 3;
					}
					if (n.action.equals("webview")) {
						n.type = 2;
					}
					if (n.action.equals("getapps")) {
						n.type = 1;
					}
				}
				// Runs after the action override, so the rewrite sees the final type.
				n.url = af_Network.tweakUrl(c, n.url, n.id, n.type);
				switch (n.type) {
				case 1:
				case 4:
				case 6:
				case 7:
					new doClickAsyncTask().execute(n.url);
					break;
				case 2:
				case 5:
				case 9:
					if (n.url != null) {
						parent.swich(af_NotificationsWall.MODE.WEBVIEW, n.url, n.title);
					}
					break;
				case 3:
					if (n.url != null) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(n.url));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						c.startActivity(i);
						notifyDataSetChanged();
					}
					break;
				case 8:
					parent.swich(af_NotificationsWall.MODE.FEEDBACK, af_Network.tweakUrl(c, "https://sdk.service.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0), af_lang.getInstance(c).getLocalizedString("SENDFEEDBACK"));
					break;
				case 10:
					notifyDataSetChanged();
					break;
				default:
					break;
				}
				/* Ensure main button counter will be update right now */
				af_NotificationsManager.getInstance().updateUICount(n.type != 2);
			}
		});
	}
}
