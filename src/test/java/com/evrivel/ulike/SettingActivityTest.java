/*
 * Tests SettingActivity, opened as PhotoApp opens it with a "camera_id" extra. Every test sees
 * camera 0 (back) report a scene list of "auto,text" and camera 1 (front) report no flash-mode
 * key. Tests save values through Setting or pick them in the screen's list dialogs with choose,
 * then read both the stored setting and the row's text. The shown texts map resolution indexes 0,
 * 1 and 2 to 320x240, 640x480 and 800x600. The last test checks Setting's network and display
 * helpers against shadow ConnectivityManager and Display state.
 */
package com.evrivel.ulike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivel.ulike.stubs.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Host.hardware(0).set("scene-mode-values", "auto,text");
		Host.hardware(1).remove("flash-mode");
	}

	/** SettingActivity as PhotoApp starts it. */
	private Activity open(int cameraId) {
		Intent intent = new Intent(app, SettingActivity.class).putExtra("camera_id", cameraId);
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Clicks a setting item, then an item of the dialog it opens. */
	private static void choose(Activity setting, int item, int choice) {
		setting.findViewById(item).performClick();
		// clickOnItem takes a position in the dialog's list, so the choice is an index, not a
		// value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void showsTheSavedSettingsAndWhatTheCameraLacks() {
		Setting.setAntiShake(app, 0, true);
		Setting.setFlashMode(app, 0, "auto");
		Setting.setResolution(app, 0, 2);
		Setting.setServerUrl(app, "http://localhost:8080/");
		Setting.setSelfTimer(app, 5);
		Activity setting = open(0);
		// Each row must show the value saved for camera 0; for example, resolution index 2 shows
		// "800x600".
		assertEquals("On", text(setting, R.id.steady_photo_text));
		assertEquals("Auto", text(setting, R.id.flash_mode_text));
		assertEquals("800x600", text(setting, R.id.resolution_text));
		assertEquals("http://localhost:8080/", text(setting, R.id.server_url_text));
		assertEquals("5 sec", text(setting, R.id.timer_text));
		assertTrue(setting.findViewById(R.id.setting_item1).isEnabled());
		assertTrue(setting.findViewById(R.id.setting_item2).isEnabled());

		Setting.setAntiShake(app, 1, true);
		Setting.setSelfTimer(app, 0);
		// For camera 1 the steady-photo and flash rows are expected to be disabled and to show
		// "Off", even though anti-shake was saved as true. Its resolution was never saved and
		// shows index 0, and a self-timer of 0 shows "Off".
		setting = open(1);
		assertEquals("Off", text(setting, R.id.steady_photo_text));
		assertEquals("Off", text(setting, R.id.flash_mode_text));
		assertEquals("320x240", text(setting, R.id.resolution_text));
		assertEquals("Off", text(setting, R.id.timer_text));
		assertFalse(setting.findViewById(R.id.setting_item1).isEnabled());
		assertFalse(setting.findViewById(R.id.setting_item2).isEnabled());
	}

	@Test
	public void steadyPhotoIsSavedForTheCamera() {
		Activity setting = open(0);
		choose(setting, R.id.setting_item1, 1);
		assertTrue(Setting.getAntiShake(app, 0));
		// Position 1 turns anti-shake on for camera 0 only; camera 1 keeps false.
		assertFalse(Setting.getAntiShake(app, 1));
		assertEquals("On", text(setting, R.id.steady_photo_text));
	}

	@Test
	public void flashModeIsSavedForTheCamera() {
		Activity setting = open(0);
		choose(setting, R.id.setting_item2, 1);
		assertEquals("on", Setting.getFlashMode(app, 0));
		assertEquals("On", text(setting, R.id.flash_mode_text));
	}

	@Test
	public void resolutionIsSavedForTheCamera() {
		Activity setting = open(1);
		// Position 1 saves index 1 for camera 1 and shows 640x480. Camera 0 stays at index 0, so
		// resolutions are kept per camera.
		choose(setting, R.id.setting_item3, 1);
		assertEquals(1, Setting.getResolution(app, 1));
		assertEquals(0, Setting.getResolution(app, 0));
		assertEquals("640x480", text(setting, R.id.resolution_text));
	}

	@Test
	public void theCameraIsHeldOnlyWhileTheScreenIsInFront() {
		Intent intent = new Intent(app, SettingActivity.class).putExtra("camera_id", 1);
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		// The camera is released on pause. After resume, a resolution choice must still work, so
		// the screen has to hold a camera again.
		setting.pause();
		assertTrue(shadowOf(ShadowCameraDevice.lastOpened).isReleased());
		setting.resume();
		choose(setting.get(), R.id.setting_item3, 2);
		assertEquals("800x600", text(setting.get(), R.id.resolution_text));
	}

	@Test
	public void serverUrlIsSavedAsTyped() {
		Activity setting = open(0);
		setting.findViewById(R.id.setting_item4).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no URL saved, the dialog starts from WebClient.BASE_URL.
		assertEquals(WebClient.BASE_URL, ((EditText)dialog.findViewById(R.id.editText1)).getText().toString());
		((EditText)dialog.findViewById(R.id.editText1)).setText("http://photos.test/");
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("http://photos.test/", Setting.getServerUrl(app));
		assertEquals("http://photos.test/", text(setting, R.id.server_url_text));
	}

	@Test
	public void selfTimerIsSavedFromTheSelfTimerArray() {
		Activity setting = open(0);
		// Position 10 in the self-timer list stores 10 seconds.
		choose(setting, R.id.setting_item5, 10);
		assertEquals(10, (int)Setting.getSelfTimer(app));
		assertEquals("10 sec", text(setting, R.id.timer_text));
	}

	@Test
	public void helpersAnswerFromTheNetworkAndDisplayState() {
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is connected and active, and no mobile network exists. With no active network the
		// connected check must turn false.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(Setting.isNetworkConnected(app));
		assertTrue(Setting.isWifiAvailable(app));
		assertFalse(Setting.isMobileAvailable(app));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(Setting.isNetworkConnected(app));

		assertEquals(Configuration.ORIENTATION_PORTRAIT, Setting.getDefaultOrientation(app));
		// In portrait, a 480x640 size maps to 90 and 640x480 to 0. After rotating the display 90
		// degrees the default becomes landscape, and 480x640 maps to 270. At 180 degrees, 640x480
		// maps to 180.
		assertEquals(90, Setting.getCurrentOrientation(app, 480, 640));
		assertEquals(0, Setting.getCurrentOrientation(app, 640, 480));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, Setting.getDefaultOrientation(app));
		assertEquals(270, Setting.getCurrentOrientation(app, 480, 640));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals(180, Setting.getCurrentOrientation(app, 640, 480));
	}
}
