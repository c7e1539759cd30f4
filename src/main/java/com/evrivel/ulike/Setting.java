/*
 * Reads and writes this app's camera and server settings in one private SharedPreferences file,
 * works out orientation from the display rotation, and reports network state. Camera options
 * (flash, anti-shake, resolution) are stored once per camera, by adding the camera id to the key,
 * while the camera choice, self-timer and server URL are shared by all cameras. Each setter
 * commits at once, so a getter called right after it, from any Context of the app, sees the new
 * value. Each method is static and fetches what it needs from the Context it is given, so the
 * class keeps no state of its own.
 */
package com.evrivel.ulike;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.hardware.Camera.Parameters;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class Setting {
	/**
	 * Every getter and setter below opens this same file, so all keys share one namespace.
	 */
	private static final String SHARED_PREF_NAME = "ULikePrefs";
	private static final String TAG_ANTI_SHAKE = "anti_shake";
	private static final String TAG_FLASH_MODE = "flash_mode";
	private static final String TAG_RESOLUTION = "resolution";
	private static final String TAG_SELF_TIMER = "self_timer";
	private static final String TAG_SERVER_URL = "server_url";
	private static final String TAG_CAMERA_ID = "camera_id";

	/**
	 * Returns 0, 90, 180 or 270 from the display rotation and the image's shape; a square image
	 * counts as portrait. For example, at ROTATION_0 a 480x640 image gives 90, and at ROTATION_90
	 * it gives 270. Any rotation outside the four cases leaves 0.
	 */
	public static int getCurrentOrientation(Context context, int imageWidth, int imageHeight) {
		int screen = 0;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();

		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			if (imageWidth > imageHeight) {
				screen = 0;
			} else {
				screen = 90;
			}
			break;
		case Surface.ROTATION_90:
			if (imageWidth > imageHeight) {
				screen = 0;
			} else {
				screen = 270;
			}
			break;
		case Surface.ROTATION_180:
			if (imageWidth > imageHeight) {
				screen = 180;
			} else {
				screen = 270;
			}
			break;
		case Surface.ROTATION_270:
			if (imageWidth > imageHeight) {
				screen = 180;
			} else {
				screen = 90;
			}
			break;
		}
		return screen;
	}

	/**
	 * Finds the device's natural orientation, not its current one. A landscape configuration at
	 * rotation 0 or 180 means the device is landscape-first; a portrait configuration at 90 or 270
	 * means the same. For example, a phone held sideways reports landscape at ROTATION_90 and so
	 * returns ORIENTATION_PORTRAIT.
	 */
	public static int getDefaultOrientation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
				(config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}
	
	public static void setCameraId(Context context, int id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putInt(TAG_CAMERA_ID, id);
		// commit() writes synchronously; its success flag is ignored here and in every setter
		// below.
		editor.commit();
	}

	public static int getCameraId(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to camera 0 when nothing has been stored.
		return sharedPrefs.getInt(TAG_CAMERA_ID, 0);
	}
	
	public static void setFlashMode(Context context, int id, String flash_mode) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		// Per-camera key, e.g. camera 1 is stored under "flash_mode1", so each camera keeps its
		// own flash setting.
		editor.putString(TAG_FLASH_MODE + id, flash_mode);
		editor.commit();
	}

	public static String getFlashMode(Context context, int id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Falls back to the Camera API's "off" value when this camera has no stored mode.
		return sharedPrefs.getString(TAG_FLASH_MODE + id, Parameters.FLASH_MODE_OFF);
	}

	public static void setAntiShake(Context context, int id, boolean steady_photo) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(TAG_ANTI_SHAKE + id, steady_photo);
		editor.commit();
	}

	public static boolean getAntiShake(Context context, int id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Unset means off.
		return sharedPrefs.getBoolean(TAG_ANTI_SHAKE + id, false);
	}

	public static void setResolution(Context context, int id, int resolution) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		// Stores an index into the camera's supported picture size list, not a width or height.
		editor.putInt(TAG_RESOLUTION + id, resolution);
		editor.commit();
	}

	public static int getResolution(Context context, int id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Index 0 (the first supported size) is the default.
		return sharedPrefs.getInt(TAG_RESOLUTION + id, 0);
	}
	
	/**
	 * The Integer is unboxed by putInt, so a null value throws before anything is written.
	 */
	public static void setSelfTimer(Context context, Integer self_timer) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putInt(TAG_SELF_TIMER, self_timer);
		editor.commit();
	}

	public static Integer getSelfTimer(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// 0 seconds, read by callers as no timer, is the default.
		return sharedPrefs.getInt(TAG_SELF_TIMER, 0);
	}

	public static void setServerUrl(Context context, String url) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putString(TAG_SERVER_URL, url);
		editor.commit();
	}

	public static String getServerUrl(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Until a URL is saved, the built-in BASE_URL is returned.
		return sharedPrefs.getString(TAG_SERVER_URL,  WebClient.BASE_URL);
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isMobileAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Checks whether a mobile connection is possible, not whether one is up; a device without
		// that network type gives null and so false.
		return networkInfo != null && networkInfo.isAvailable();
	}

	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Same test as above for Wi-Fi.
		return networkInfo != null && networkInfo.isAvailable();
	}
}
