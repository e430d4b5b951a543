/*
 * Builds and runs the SDK's HTTP calls with HttpURLConnection. tweakUrl fills a configured URL
 * with the token and device id, and getRequest fetches the body for the poll. getapps resolves a
 * click URL by walking its redirects by hand. sendEventsAsyncTask posts the stored events and the
 * shown rows in one JSON report. Failures are logged under TAG and end in null, or leave the
 * stored data in place.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP calls. Each one gives null, or does nothing, when the server can't be reached.
 */
public class af_Network implements af_Config {
	static final String TAG = "af_Network";

	/**
	 * Fills [SDKTOKEN] with the manager's token and [DID] with the device id; a null url stays
	 * null.
	 */
	public static String tweakUrl(Context c, String url, Integer id, int type) {
		if (url == null)
			return null;
		// Reads the token from the manager singleton, so init must have run. Every occurrence of a
		// placeholder is replaced, and String.valueOf turns a missing ANDROID_ID into the text
		// null.
		return url.replace("[SDKTOKEN]", af_NotificationsManager.getInstance().sdktoken)
				.replace("[DID]", String.valueOf(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)));
	}

	/**
	 * GET url; the body of a 200 answer, null otherwise.
	 */
	public static String getRequest(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// A non-200 final status gives null without reading any body.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int bytesRead;
				while ((bytesRead = is.read(chunk)) != -1)
					content.write(chunk, 0, bytesRead);
				is.close();
				// Decoded as UTF-8, whatever charset the server names.
				return content.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * Requests a click URL and follows its redirects until one leads off http(s), such as a
	 * market:// link, or a page answers. Returns that address, null on failure.
	 */
	public static String getapps(Context c, String url) {
		try {
			// At most 10 requests are made; a longer chain falls through to null.
			for (int hops = 0; hops < 10; hops++) {
				// A null Location from the previous hop ends here as null, and a target outside
				// http(s), such as a market: link, is the answer. Trace: a click URL answering 302
				// with a market Location sets url, and the next turn returns it.
				if (url == null || !url.startsWith("http"))
					return url;
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are read by hand, so a jump to a non-http scheme is caught rather than
				// handed to the connection.
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				// code / 100 groups statuses by hundreds: 302 gives 3 and is followed, 200 returns
				// the current URL, and 404 gives null.
				if (code / 100 != 3)
					return code == HttpURLConnection.HTTP_OK ? url : null;
				url = location;
			}
		} catch (IOException e) {
			Log.e(TAG, "click " + url + " failed: " + e);
		}
		return null;
	}

	/**
	 * Params are the af_Printables and the sdk token. Posts the stored events and the printables to
	 * the server, and clears both once it has them.
	 */
	public static class sendEventsAsyncTask extends AsyncTask<Object, Void, Void> {
		final Context c;

		public sendEventsAsyncTask(Context c) {
			this.c = c;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be an af_Printables and params[1] a String, or these casts throw.
			af_Printables printables = (af_Printables) params[0];
			String sdktoken = (String) params[1];
			af_db DB = af_db.getDBSync(c);
			try {
				JSONArray events = new JSONArray();
				for (af_db.af_event e : DB.getEvents()) {
					events.put(new JSONObject().put("id", e.id).put("event", e.event).put("timestamp", e.timestamp).put("target_appid", e.target_appid));
				}
				JSONArray printed = new JSONArray();
				for (Integer id : printables.keySet()) {
					printed.put(new JSONObject().put("id", id).put("event", printables.get(id)));
				}
				// The body has the shape
				// {"events":[{id,event,timestamp,target_appid}...],"printables":[{id,event}...]}.
				String body = new JSONObject().put("events", events).put("printables", printed).toString();

				// The given token replaces its placeholder first, so tweakUrl only fills [DID].
				HttpURLConnection conn = (HttpURLConnection) new URL(tweakUrl(c, EVENTS_URL.replace("[SDKTOKEN]", sdktoken), null, 0)).openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
				// Both stores are cleared only on a 200. On any other status or exception they
				// stay and go out with the next report.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					DB.clearEvents();
					printables.clear();
				}
				conn.disconnect();
			} catch (IOException e) {
				Log.e(TAG, "sending events failed: " + e);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// Also runs after either catch, balancing the getDBSync above.
			af_db.release();
			return null;
		}
	}
}
