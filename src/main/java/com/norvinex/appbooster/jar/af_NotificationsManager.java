/*
 * Keeps one manager for the whole process, which owns the list of notifications on show and keeps
 * every view that counts them in step. init builds it on the application context, fills ns from
 * the db with reload and starts pollAsyncTask. That task's background step merges the server's
 * answer into the db, and its UI-thread step calls reload again. The adapter wraps ns itself, so
 * reload refills that list in place and only has to notify it. Registered widgets and the
 * remembered wall title and read button are all refreshed through updateUICount, which reload and
 * allRead call after rows or read flags change.
 */
package com.norvinex.appbooster.jar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_ArrayList;
import com.norvinex.appbooster.jar.tools.af_DeviceConfiguration;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_JSONNotifications;
import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_ListTypeLimits;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_NotificationAdapter;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The SDK's entry point. init makes it once; it polls the server, keeps the shown notifications and
 * tells the widgets and the wall their counts.
 */
public class af_NotificationsManager implements af_Config {

	/* A view that shows the unread count, such as af_NotificationsOverlay */
	public interface af_NotificationsWidget {
		/**
		 * fullCount counts every unread row and nonpubCount the unread rows that are not
		 * sponsored, both as updateUICount computes them.
		 */
		void setUnreadCount(int fullCount, int nonpubCount);
		void hide();
		/**
		 * ShowBar always passes false; the overlay test shows that show(true) keeps the overlay
		 * visible through later count updates.
		 */
		void show(boolean forced);
	}

	static final String TAG = "af_NotificationsManager";
	/**
	 * Set once by init and never cleared, so later init calls are ignored and getInstance stays
	 * null until the first one.
	 */
	private static af_NotificationsManager instance = null;

	public String sdktoken;
	final Context c;
	// the notifications shown: each type cut to its max, in order
	final List<af_Notification> ns = new ArrayList<af_Notification>();
	/**
	 * Built over ns itself, so the in-place changes that reload makes reach the list view after
	 * notifyDataSetChanged.
	 */
	final af_NotificationAdapter adapter;
	final List<af_NotificationsWidget> widgets = new ArrayList<af_NotificationsWidget>();
	/**
	 * Defaults until the first successful poll parses the server's limits. It is written on the
	 * poll's background thread and read by reload on the UI thread.
	 */
	af_ListTypeLimits typeLimits = new af_ListTypeLimits();
	/**
	 * These wall views are remembered when the wall passes them in, so that updateUICount can
	 * refresh them later; they stay null until then.
	 */
	TextView wallTitle = null;
	TextView wallReadButton = null;
	View smallOverlay = null;

	/**
	 * Polls the server, merges its notifications into the db (local read state kept), then
	 * reloads the shown list. A failed request leaves everything as it was.
	 */
	class pollAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			// the device config goes with the request only when it changed
			String config = af_DeviceConfiguration.buildConfig(c);
			// needUpdate compares against the last saved config. A config is saved only after its
			// request got an answer, so a config whose request failed is sent again on the next
			// poll.
			boolean sendConfig = config != null && af_DeviceConfiguration.needUpdate(c, config);
			// lastpoll is 0 on the first run; after that, the value from the previous parsed
			// answer is sent back.
			String url = af_Network.tweakUrl(c, NOTIFICATIONS_URL, null, 0) + "&lastpoll=" + sp.getLong("lastpoll", 0);
			if (sendConfig)
				url += "&config=" + URLEncoder.encode(config);
			String content = af_Network.getRequest(url);
			if (content == null)
				return false;
			if (sendConfig)
				af_DeviceConfiguration.saveConfig(c, config);

			af_db db = af_db.getDBSync(c);
			try {
				af_JSONNotifications json = new af_JSONNotifications(content);
				af_List incoming = json.getNotifications(c, db);
				// Stored rows go first and the incoming ones after them. As
				// secondPollMergesByIdAndKeepsRead checks, a row that is already stored takes the
				// new title but keeps its read flag.
				af_ArrayList merged = new af_ArrayList(db.getNotifications(c, false));
				merged.addAll(incoming);
				db.updateBatch(merged);
				// Saved only once the answer has parsed, so a bad answer makes the next poll
				// repeat the old lastpoll.
				sp.edit().putLong("lastpoll", json.getLastPoll()).commit();
				typeLimits = json.getTypeLimits(c);
				return true;
			} catch (JSONException e) {
				Log.e(TAG, "bad notifications answer: " + e.getMessage());
				return false;
			} finally {
				// Pairs with getDBSync above and runs on every exit from the try, parse failures
				// included.
				af_db.release();
			}
		}

		@Override
		protected void onPostExecute(Boolean polled) {
			// Runs on the UI thread, where reload may touch the adapter and the widgets. A false
			// result keeps the old list, as failedPollLeavesTheShownListAsItWas checks.
			if (polled)
				reload();
		}
	}

	private af_NotificationsManager(Context c, String sdktoken) {
		this.c = c;
		this.sdktoken = sdktoken;
		adapter = new af_NotificationAdapter(c, ns);
	}

	/**
	 * The host app's start: makes the manager once, shows the stored notifications and polls the
	 * server.
	 */
	public static void init(Context c, String sdktoken) {
		// A second call returns here even with another token, so the first token stays.
		if (instance != null)
			return;
		// The singleton keeps its Context for its whole life, and the application context outlives
		// any Activity that calls init.
		instance = new af_NotificationsManager(c.getApplicationContext(), sdktoken);
		af_lang.init(instance.c);
		af_ImageLoader.initialize(instance.c);
		// Shows what the db already holds before the poll's answer arrives.
		instance.reload();
		instance.new pollAsyncTask().execute();
	}

	/**
	 * Null before init.
	 */
	public static af_NotificationsManager getInstance() {
		return instance;
	}

	/**
	 * Polls the server again and reloads the page.
	 */
	public static void refresh(WebView wv) {
		// Uses the instance that init made, so init must come first.
		instance.new pollAsyncTask().execute();
		wv.reload();
	}

	/* Reloads the shown list from the db */
	void reload() {
		// Released before sorting, since only this one read needs the db.
		af_db db = af_db.getDBSync(c);
		af_List stored = db.getNotifications(c, false);
		af_db.release();
		// Sorted before capping, so each type keeps its first rows in this order;
		// eachTypeIsCutToItsMaxAfterOrderingByPriorityThenNewest traces one case.
		Collections.sort(stored);
		ns.clear();
		for (af_Notification n : stored) {
			// -1 means the type has no cap. For example, with max 1 for type 6 and rows 5 then 4
			// of that type, row 5 is kept, and row 4 then finds count 1 and is skipped.
			int max = typeLimits.getMaxForType(n.type);
			int count = 0;
			for (af_Notification s : ns)
				if (s.type == n.type)
					count++;
			if (max == -1 || count < max)
				ns.add(n);
		}
		adapter.notifyDataSetChanged();
		// true also refreshes the wall title, since the unread count may have changed.
		updateUICount(true);
	}

	public void addNotificationsWidget(af_NotificationsWidget w) {
		widgets.add(w);
	}

	public af_NotificationAdapter getAdapter() {
		return adapter;
	}

	public void show(Context ctx, boolean forceFeedback) {
		// Hands the adapter the caller's Context before the wall opens over it.
		adapter.setContext(ctx);
		new af_NotificationsWall(ctx).show(forceFeedback);
	}

	/**
	 * The title of the newest unread notification, null when all are read.
	 */
	public String getLastTitle() {
		af_Notification last = null;
		for (af_Notification n : ns)
			if (!n.read && (last == null || n.release_date > last.release_date))
				last = n;
		return last == null ? null : last.title;
	}

	/**
	 * The host's view that the overlay shows when it hides itself.
	 */
	public void setSmallOverlay(View v) {
		smallOverlay = v;
	}

	public View getSmallOverlay() {
		return smallOverlay;
	}

	public void HideBar() {
		for (af_NotificationsWidget w : widgets)
			w.hide();
	}

	public void ShowBar() {
		for (af_NotificationsWidget w : widgets)
			w.show(false);
	}

	/* unread notifications; with nonpub, the sponsored ones are left out */
	int getUnreadCount(boolean nonpub) {
		int count = 0;
		for (af_Notification n : ns)
			if (!n.read && !(nonpub && n.sponsored))
				count++;
		return count;
	}

	public void updateUICount(boolean updateTitle) {
		int fullCount = getUnreadCount(false);
		int nonpubCount = getUnreadCount(true);
		for (af_NotificationsWidget w : widgets)
			w.setUnreadCount(fullCount, nonpubCount);
		// The read button is refreshed on every call and the title only when updateTitle is set.
		// Neither is touched until the wall has registered it.
		if (wallReadButton != null)
			setNotificationsWallReadButton(wallReadButton);
		if (updateTitle && wallTitle != null)
			setNotificationsWallTitle(wallTitle);
	}

	public void setNotificationsWallTitle(TextView tv) {
		wallTitle = tv;
		// The localized word plus the full unread count, e.g. "Notification (2)" as the wall test
		// expects.
		tv.setText(af_lang.getInstance(c).getLocalizedString("NOTIFICATION") + " (" + getUnreadCount(false) + ")");
	}

	public void setNotificationsWallReadButton(TextView tv) {
		wallReadButton = tv;
		// Enabled only while some row is unread.
		tv.setEnabled(getUnreadCount(false) > 0);
	}

	/**
	 * Marks every notification read; false when none was unread.
	 */
	public boolean allRead() {
		if (getUnreadCount(false) == 0)
			return false;
		for (af_Notification n : ns)
			n.read = true;
		new af_db.setEventAllReadAsyncTask().execute(c);
		updateUICount(true);
		return true;
	}
}
