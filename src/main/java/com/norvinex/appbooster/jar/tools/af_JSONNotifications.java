/*
 * Parses a server response into notification objects. getNotifications turns each element of the
 * "notifications" array into an af_Notification, filling defaults for optional keys. It drops any
 * whose package is already installed, after recording an event for it in the database, and keeps
 * the raw element JSON as metadata. getTypeLimits reads per-type min and max limits from the
 * response and persists them in shared preferences. When a response has no limits, it falls back
 * to the stored copy.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvinex.appbooster.jar.af_Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class af_JSONNotifications extends JSONObject implements af_Config {

	public af_JSONNotifications(String s) throws JSONException {
		super(s);
	}
	public af_Notification getNotification(Context c) throws JSONException {
		return getNotification(c, this);
	}
	public long getLastPoll() {
		// Returns -1 when the key is missing or not a number.
		return optLong("lastpoll",-1);
	}

	public af_List getNotifications(Context c, af_db dB)  throws JSONException {
		af_List	ns = new af_List();
		af_Notification n = null;
		// getJSONArray throws when the key is absent, so a response without the array fails the
		// whole call.
		JSONArray notifications = getJSONArray("notifications");
		ApplicationInfo ai = null;
		for(int i = 0; i< notifications.length(); ++i) {
			ai = null;
			n = getNotification(c, notifications.getJSONObject(i));
			Log.e("af_ArrayList", " from network" + "<" + n.type + "> " + n.id);
			if (n.packageName != null) {
				try {
					// getApplicationInfo succeeds only for an installed package. In that case
					// event "7" is recorded and the notification is skipped.
					ai = c.getPackageManager().getApplicationInfo(n.packageName, 0);
					dB.setEvent(n, "7");
				} catch (PackageManager.NameNotFoundException e) {
				}
				// skip notifications for apps that are already installed
				if (ai != null)
					continue;
			}
			n.metadata = notifications.getJSONObject(i).toString();
			ns.add(n);
		}
		return ns;
	}

	public af_ListTypeLimits getTypeLimits(Context c) throws JSONException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		JSONArray limits = optJSONArray("setTypeLimits");
		// There are three cases. With no limits in the response and none stored, an empty list is
		// returned. With none in the response but a stored copy, the stored copy is parsed and
		// written back unchanged. When the response has limits, they replace the stored copy.
		if (limits == null && settings.getString("TypeLimits", null) == null) {
			return new af_ListTypeLimits();
		}	
		af_ListTypeLimits list = null;
		if (limits == null && settings.getString("TypeLimits", null) != null) {
			limits = new JSONArray(settings.getString("TypeLimits", null));
		}
		if (limits != null) {
			SharedPreferences.Editor e = settings.edit();
			e.putString("TypeLimits", limits.toString() );
			e.commit();
		}
		list = new af_ListTypeLimits();
		for(int i = 0; i< limits.length(); ++i) {
			JSONObject o = limits.getJSONObject(i);
			// id is required and throws when absent. A missing min defaults to 0 and a missing max
			// to -1.
			list.add(list.new af_TypeLimits(o.getInt("id"), o.optInt("min", 0), o.optInt("max", -1)));
		}
		return list;
	}
	private af_Notification getNotification(Context c, JSONObject o) throws JSONException {

		af_Notification n = new af_Notification();
		// type, id, title and content are required and throw JSONException if absent; all other
		// keys have defaults.
		n.priority = o.optInt("priority", 2);
		n.type = o.getInt("type");
		n.id = o.getInt("id");
		n.title = o.getString("title");
		n.dropToBottom = o.optInt("dropToBottom", 1) == 1;
		n.content = o.getString("content");
		n.packageName = o.optString("packageName", null);
		n.iconurl = o.optString("icon_url", null);
		n.smalliconurl = o.optString("small_icon_url", null);
		n.action = o.optString("action", null);
		n.url = o.optString("url", null);
		// optLong without a default gives 0 for a missing key, so both dates are set and never
		// null here.
		n.release_date = o.optLong("release_date");
		n.expiration_date = o.optLong("expiration_date");
		n.target_appid = o.optString("target_appid", null);
		// The value is sent without '#', so "FF0000" becomes "#FF0000". A value parseColor rejects
		// throws IllegalArgumentException out of this method.
		if (o.optString("bgcolor", null) != null)
			n.bgcolor = Color.parseColor("#" +  o.optString("bgcolor", "FFFFFF"));
		else
			n.bgcolor = null;
		n.read = false;
		// An explicit value counts as sponsored only above 1, so 2 gives true and 1 gives false.
		// When the key is absent, types 6 and 7 are sponsored.
		int _sponsored = o.optInt("sponsored", -1);
		if (_sponsored == -1)
			n.sponsored = n.type == 6 || n.type ==7;
		else 
			n.sponsored = _sponsored > 1;
		if (o.optString("sponsoredLabel", null) != null)
			n.sponsoredLabel = o.optString("sponsoredLabel");
		else
			n.sponsoredLabel = af_lang.getInstance(c).getLocalizedString("SPONSORED");
		// Same rule for "more". When the key is absent, goOut is true for types below 10 or when
		// an action is set; for example, type 12 with no action gives false.
		int _more = o.optInt("more", -1);
		if (_more == -1)
			n.goOut = n.type < 10 || n.action != null;
		else 
			n.goOut = _more > 1;
		if (o.optString("typeLabel", null) != null)
			n.moreLabel = o.optString("typeLabel");
		else
			n.moreLabel = af_lang.getInstance(c).getLocalizedString("MORE");
		if (o.optString("typeImage", null) != null)
			n.moreImage = o.getString("typeImage");
		else
			n.moreImage = "http://static.sdk-assets.example/sdk/android/moreArrow.png";
		n.test = o.optBoolean("test", false);

		// Repeat parameters
		n.count = o.optInt("count", 1);
		n.maxRepeatCount = o.optInt("maxRepeatCount", 0);
		n.repeatInterval = o.optLong("repeatInterval", 0);
		return n;
	}

}
