package com.norvinex.appbooster.jar.tools;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads Configuration.screenLayout and DisplayMetrics.densityDpi through reflection, so callers
 * still work where a field is absent. In that case each getter returns a fixed default.
 */
public class af_Reflect {
	private static Field	mConfiguration_screenLayout	= null;
	private static Field	mDisplayMetrics_densityDpi	= null;
	
	public static int		SCREENLAYOUT_SIZE_MASK		= Configuration.SCREENLAYOUT_SIZE_MASK;
	public static int		SCREENLAYOUT_SIZE_SMALL		= Configuration.SCREENLAYOUT_SIZE_SMALL;
	public static int		DENSITY_LOW					= DisplayMetrics.DENSITY_LOW;

	public final static String TAG = "af_Reflect";
	
	static {
		// Runs once at class load. A field that is missing or not accessible stays null, and the
		// methods below treat null as unsupported.
		initCompatibility();
	}
	
	private static void initCompatibility() {
		/* Check if the system supports Configuration.screenLayout */
		try {
			mConfiguration_screenLayout = Configuration.class.getDeclaredField("screenLayout");
		} catch (SecurityException nsfe) {

		} catch (NoSuchFieldException nsfe) {

		}
		try {
			mDisplayMetrics_densityDpi = DisplayMetrics.class.getDeclaredField("densityDpi");
		} catch (SecurityException nsfe) {

		} catch (NoSuchFieldException nsfe) {

		}
	}

	/**
	 * Return if the reflection detected the screenLayout parameter
	 * 
	 * @return true for available, false for unavailable
	 */
	public static boolean has_screenLayout() {
		if (mConfiguration_screenLayout != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the screenLayout parameter if the system supports it
	 * 
	 * @return the screenLayout parameter, SCREENLAYOUT_SIZE_SMALL otherwise
	 */
	public static int try_get_screenLayout(Configuration c) {
		// Default when the field is absent or cannot be read. A null Configuration raises
		// NullPointerException here, which is caught, so SCREENLAYOUT_SIZE_SMALL comes back.
		int screenLayout = SCREENLAYOUT_SIZE_SMALL;
		if (mConfiguration_screenLayout != null) {
			try {
				screenLayout = mConfiguration_screenLayout.getInt(c);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "screenLayout not supported");
			} catch (IllegalAccessException iae) {
				Log.e(TAG, "screenLayout not supported");
			} catch (NullPointerException iae) {
				Log.e(TAG, "screenLayout not supported");
			}
		} else {
			Log.d(TAG, "screenLayout not supported");
		}
		return screenLayout;
	}
	/**
	 * Return if the reflection detected the densityDpi parameter
	 * 
	 * @return true for available, false for unavailable
	 */
	public static boolean has_densityDpi() {
		if (mDisplayMetrics_densityDpi != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the densityDpi parameter if the system supports it
	 * 
	 * @return the densityDpi parameter, DENSITY_LOW otherwise
	 */
	public static int try_get_densityDpi(DisplayMetrics dm) {
		// Default when the field is absent or cannot be read. A null DisplayMetrics also yields
		// DENSITY_LOW, which is 120.
		int densityDpi = DENSITY_LOW;
		if (mDisplayMetrics_densityDpi != null) {
			try {
				densityDpi = mDisplayMetrics_densityDpi.getInt(dm);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "densityDpi not supported");
			} catch (IllegalAccessException iae) {
				Log.e(TAG, "densityDpi not supported");
			} catch (NullPointerException iae) {
				Log.e(TAG, "densityDpi not supported");
			}
		} else {
			Log.d(TAG, "densityDpi not supported");
		}
		return densityDpi;
	}

}
