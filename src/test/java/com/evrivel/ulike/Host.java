package com.evrivel.ulike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrivel.ulike.stubs.MediaStoreProvider;
import com.evrivel.ulike.stubs.ShadowCameraDevice;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** Plays Android's part for the tests and the start: the device, the media store, the launcher and the preview surface. */
final class Host {
	/**
	 * Clears cameras from an earlier call, so device(BACK) after device(BACK, FRONT) leaves one
	 * camera.
	 */
	static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private Host() {
	}

	/** A device with a camera of each given facing (ids from 0), an accelerometer and a media store. */
	static void device(int... facings) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			ShadowCamera.addCameraInfo(id, info);
		}
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ACCELEROMETER);
		// "media" is MediaStore's authority, so inserts at its content URIs reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** What the device reports for a camera: the camera stand-in keeps them from one open to the next. */
	static Camera.Parameters hardware(int cameraId) {
		return ((ShadowCameraDevice)Shadow.extract(Camera.open(cameraId))).hardware();
	}

	/** The launcher's MAIN/LAUNCHER intent, resolved by the package manager. */
	static Intent launcherIntent() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// With no launcher activity resolved, info is null and this throws NullPointerException;
		// callers read getComponent().
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Starts the launcher activity with a deviceId, as Android does, and creates its preview surface. */
	static Activity launch(String deviceId) throws ClassNotFoundException {
		Intent intent = launcherIntent().putExtra("deviceId", deviceId);
		// Follows the manifest's launcher entry rather than a fixed class.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView)activity.findViewById(R.id.camera_surface)).getFakeSurfaceHolder();
		// Robolectric's holder never reports the surface ready itself, so each callback hears of
		// creation and a 640x480 size; callbacks added later hear nothing.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
		}
		return activity;
	}

	/** Runs the main looper until the condition holds; the app's timers and HTTP calls post to it from their threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most 15 s; the sleep lets worker threads post before the looper
		// runs again.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
