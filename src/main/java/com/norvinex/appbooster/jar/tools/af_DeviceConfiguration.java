/*
 * Builds a JSON description of the device and app. The last copy is kept in default shared
 * preferences under the key "config". needUpdate compares a freshly built string with that stored
 * copy, and saveConfig replaces it, so callers can tell whether anything changed since it was last
 * saved.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_Config;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class af_DeviceConfiguration implements af_Config {

	public static String buildConfig(Context c) {
		JSONObject conf = new JSONObject();

		try {
			// Release and model strings are URL-encoded with the platform default charset before
			// going into the JSON.
			conf.put("deviceos", URLEncoder.encode(android.os.Build.VERSION.RELEASE));
			conf.put("devicetype", URLEncoder.encode(android.os.Build.MODEL));
			conf.put("sdkVersion", "1");
			conf.put("locale", Locale.getDefault().getLanguage().toLowerCase() );
			// If the package lookup fails, the exception is swallowed and the JSON is returned
			// without appversion. Only a JSONException makes the method return null.
			conf.put("appversion", c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).versionCode);
		} catch (JSONException e) {
			return null;
		} catch (PackageManager.NameNotFoundException nf) {

		}
		return conf.toString();
	}
	public static boolean needUpdate(Context c,String newconfig) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		String oldConfig = sp.getString("config", null);
		// Returns true when nothing is stored yet or when the two strings differ in any character;
		// returns false only on an exact match.
		if ((oldConfig != null) && newconfig.compareTo(oldConfig) == 0) {
			return false;
		}
		return true;
	}
	public static String getOld(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return  sp.getString("config", null);

	}
	public static void saveConfig(Context c,String newconfig) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = sp.edit();
		e.putString("config", newconfig);
		// commit writes synchronously, so the new value is stored when this returns.
		e.commit();
	}

}
