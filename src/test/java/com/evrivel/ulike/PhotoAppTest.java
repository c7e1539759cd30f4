/*
 * Drives PhotoApp, the launcher activity, through Robolectric and checks what it does to the
 * camera, its views, the saved settings and the activities it starts. Before each test the device
 * gets a back camera with id 0 and a front camera with id 1. Tests save values through Setting,
 * may edit a camera's reported parameters with Host.hardware, and then launch with Host.launch. A
 * capture finishes on other threads, so tests wait with Host.idleUntil until the next activity has
 * been started. The turn helper sends accelerometer readings to every listener on the shadow
 * SensorManager.
 */
package com.evrivel.ulike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import com.evrivel.ulike.stubs.ShadowCameraDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoAppTest {
	private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * The application context that both Setting and the launched activity use, so a value saved
	 * here before a launch is the one the screen starts with.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Cameras get ids in argument order, so 0 faces back and 1 faces front. Host.device clears
		// earlier camera info first, so a test can call it again with fewer cameras.
		Host.device(BACK, FRONT);
	}

	@Test
	public void startsThroughTheLauncherWithTheSavedCameraAndSettings() throws Exception {
		assertEquals(PhotoApp.class.getName(), Host.launcherIntent().getComponent().getClassName());
		// Camera 1 now lists a steady-photo scene and fixed focus. With anti-shake saved for
		// camera 1 the test expects both to be chosen, and resolution index 2 to give an 800x600
		// picture.
		Host.hardware(1).set("scene-mode-values", "auto,steadyphoto");
		Host.hardware(1).set("focus-mode-values", "auto,fixed");
		Setting.setCameraId(app, 1);
		Setting.setResolution(app, 1, 2);
		Setting.setAntiShake(app, 1, true);

		Host.launch("DEV1");

		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters parameters = ShadowCameraDevice.lastOpened.getParameters();
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(600, parameters.getPictureSize().height);
		assertEquals("steadyphoto", parameters.getSceneMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());

		// Camera 0's focus list stays as reported, so anti-shake here must still set the scene
		// without stopping the launch.
		Host.hardware(0).set("scene-mode-values", "auto,steadyphoto"); // no fixed focus
		Setting.setCameraId(app, 0);
		Setting.setAntiShake(app, 0, true);
		assertFalse(Host.launch("DEV1").isFinishing());
		assertEquals("steadyphoto", ShadowCameraDevice.lastOpened.getParameters().getSceneMode());
	}

	@Test
	public void takesATurnedPhotoAfterTheSelfTimerAndOpensTheTagScreen() throws Exception {
		// A 3-second self-timer and resolution index 1, which is 640x480.
		Setting.setSelfTimer(app, 3);
		Setting.setResolution(app, 0, 1);
		Activity photo = Host.launch("DEV1");
		turn(0); // a portrait device held upright: the UI turns 270, the back camera's photo 90
		ImageView digit = photo.findViewById(R.id.selftimer_image);
		List<Integer> shown = new ArrayList<>();

		photo.findViewById(R.id.shutter_button).performClick();
		// Runs on each looper pass and records only changes: -1 while the timer image is hidden,
		// otherwise its drawable resource. For a 3-second timer the list becomes hidden, 3, 2, 1,
		// hidden.
		Host.idleUntil(() -> {
			int resId = (digit.getDrawable() == null) ? 0 : shadowOf(digit.getDrawable()).getCreatedFromResId();
			int seen = (digit.getVisibility() == View.VISIBLE) ? resId : -1;
			if (shown.isEmpty() || shown.get(shown.size() - 1) != seen) {
				shown.add(seen);
			}
			// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can
			// still read it below.
			return shadowOf(photo).peekNextStartedActivity() != null;
		});

		assertEquals(List.of(-1, R.drawable.timer_03, R.drawable.timer_02, R.drawable.timer_01, -1), shown);
		assertEquals(app.getString(R.string.ready_to_prepare), ShadowToast.getTextOfLatestToast());
		Intent tag = shadowOf(photo).getNextStartedActivity();
		assertEquals(PhotoTagApp.class.getName(), tag.getComponent().getClassName());
		assertEquals("DEV1", tag.getStringExtra("deviceId"));
		// Reads the photo back through the content resolver from the media-store row whose Uri is
		// in the intent. A 640x480 picture turned 90 degrees is stored 480 wide and 640 high.
		Bitmap stored = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(tag.getParcelableExtra("imageUri")));
		assertEquals(480, stored.getWidth());
		assertEquals(640, stored.getHeight());
	}

	@Test
	public void aShotThatFailsLeavesTheCameraReadyForTheNext() throws Exception {
		Activity photo = Host.launch("DEV1");
		// With the preview stopped, the shot is expected to fail and log under the tag
		// PhotoApp.class.toString().
		ShadowCameraDevice.lastOpened.stopPreview();
		photo.findViewById(R.id.shutter_button).performClick();
		Host.idleUntil(() -> !ShadowLog.getLogsForTag(PhotoApp.class.toString()).isEmpty());
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.progressBar1).getVisibility());

		// Restarting the preview must be enough for the next shot to reach the tag screen.
		ShadowCameraDevice.lastOpened.startPreview();
		photo.findViewById(R.id.shutter_button).performClick();
		Host.idleUntil(() -> shadowOf(photo).peekNextStartedActivity() != null);
	}

	@Test
	public void flashCyclesAutoOnOffAndIsDisabledWithoutAFlash() throws Exception {
		// Starting from "auto", each click moves to the next mode. After each click the test
		// checks the camera parameter, the button image and the saved mode.
		Setting.setFlashMode(app, 0, "auto");
		Activity photo = Host.launch("DEV1");
		ImageView flash = photo.findViewById(R.id.flash_button);
		assertTrue(flash.isEnabled());
		assertEquals(R.drawable.flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());

		String[] modes = {"on", "off", "auto"};
		int[] images = {R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_auto};
		for (int i = 0; i < modes.length; i++) {
			flash.performClick();
			assertEquals(modes[i], ShadowCameraDevice.lastOpened.getParameters().getFlashMode());
			assertEquals(images[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i], Setting.getFlashMode(app, 0));
		}

		// Without a flash-mode key, camera 1 reports no flash. The button is expected to be
		// disabled and to show the off image.
		Host.hardware(1).remove("flash-mode");
		Setting.setCameraId(app, 1);
		flash = Host.launch("DEV1").findViewById(R.id.flash_button);
		assertFalse(flash.isEnabled());
		assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void flipSwitchesBetweenTwoCamerasOnly() throws Exception {
		Activity photo = Host.launch("DEV1");
		Camera back = ShadowCameraDevice.lastOpened;

		photo.findViewById(R.id.flip_button).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The first camera is released before the front one opens and previews, and the new id is
		// saved.
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(ShadowCameraDevice.lastOpened).isPreviewing());
		assertEquals(1, Setting.getCameraId(app));
		photo.findViewById(R.id.flip_button).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, Setting.getCameraId(app));

		// With a single camera, flipping keeps the same Camera object and the saved id stays 0.
		Host.device(BACK);
		photo = Host.launch("DEV1");
		Camera only = ShadowCameraDevice.lastOpened;
		photo.findViewById(R.id.flip_button).performClick();
		assertSame(only, ShadowCameraDevice.lastOpened);
		assertEquals(0, Setting.getCameraId(app));
	}

	@Test
	public void buttonsTurnWithTheOrientationBandsButNotDuringACapture() throws Exception {
		Activity photo = Host.launch("DEV1");
		View shutter = photo.findViewById(R.id.shutter_button);
		// Pairs of sensor reading and expected button rotation. 45 falls into the 90 band, and 350
		// and 10 fall into the 0 band. Each expected value is 270 minus the band, modulo 360; for
		// example, band 90 gives 180.
		int[][] readings = {{10, 270}, {90, 180}, {45, 180}, {180, 90}, {270, 0}, {350, 270}};
		for (int[] reading : readings) {
			turn(reading[0]);
			assertEquals(reading[1], shutter.getRotation(), 0);
			assertEquals(reading[1], photo.findViewById(R.id.selftimer_image).getRotation(), 0);
		}

		photo.findViewById(R.id.shutter_button).performClick();
		// During a capture a new reading must leave the rotation at 270, set by the last reading
		// above. The wait that follows lets the capture finish.
		turn(90);
		assertEquals(270, shutter.getRotation(), 0);
		Host.idleUntil(() -> shadowOf(photo).peekNextStartedActivity() != null);
	}

	@Test
	public void settingsReleaseTheCameraButNothingActsDuringACapture() throws Exception {
		Activity capturing = Host.launch("DEV1");
		capturing.findViewById(R.id.shutter_button).performClick();
		// While the capture runs, back, settings and flash must do nothing: the activity keeps
		// running, no activity starts and the flash mode stays "off".
		capturing.onBackPressed();
		capturing.findViewById(R.id.setting_button).performClick();
		capturing.findViewById(R.id.flash_button).performClick();
		assertFalse(capturing.isFinishing());
		assertNull(shadowOf(capturing).peekNextStartedActivity());
		assertEquals("off", Setting.getFlashMode(app, 0));
		// getNextStartedActivity consumes the tag screen's intent once the capture finishes.
		Host.idleUntil(() -> shadowOf(capturing).getNextStartedActivity() != null);

		Host.device(BACK, FRONT);
		Setting.setCameraId(app, 1);
		Activity photo = Host.launch("DEV1");
		Camera camera = ShadowCameraDevice.lastOpened;
		photo.findViewById(R.id.setting_button).performClick();
		// Opening settings releases the open camera and passes its id 1 as the "camera_id" extra.
		assertTrue(shadowOf(camera).isReleased());
		Intent setting = shadowOf(photo).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		assertEquals(1, setting.getIntExtra("camera_id", 0));
	}

	/** An accelerometer reading that OrientationEventListener takes as the given orientation. */
	private void turn(int degrees) {
		// With z at zero the reading lies in the screen plane. For 0 degrees the values are (0, 1,
		// 0); for 90 they are (-1, 0, 0).
		double angle = Math.toRadians(90 - degrees);
		float[] values = {(float)-Math.cos(angle), (float)Math.sin(angle), 0};
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder().setSensor(Host.ACCELEROMETER).setValues(values).build());
	}
}
