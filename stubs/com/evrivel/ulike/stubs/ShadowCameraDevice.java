/*
 * Stand-in for the camera device under Robolectric, which has none. Robolectric's ShadowCamera hands
 * takePicture's JPEG callback an empty array and the app its own parameters object. This one, as a
 * camera does, hands out copies of the parameters it keeps for each camera id, refuses a changed
 * value that the camera doesn't list, fails a picture while no preview runs, and hands the JPEG
 * callback a real JPEG of the picture size set.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.evrivel.ulike.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	/** The camera opened last, as the app holds it. */
	public static Camera lastOpened;

	@RealObject
	private Camera mCamera;

	@Implementation
	protected static Camera open(int cameraId) {
		lastOpened = ShadowCamera.open(cameraId);
		// ShadowCamera keeps each id's parameters; the camera is to hold that object, not a copy of it.
		Map<Integer, Camera.Parameters> kept = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
		ReflectionHelpers.setField(ShadowCamera.class, Shadow.extract(lastOpened), "parameters", kept.get(cameraId));
		return lastOpened;
	}

	/** The parameters that the camera keeps and reports, to describe the device with. */
	public Camera.Parameters hardware() {
		return super.getParameters();
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, mCamera));
		copy.unflatten(hardware().flatten());
		return copy;
	}

	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		for (String key : new String[] {"preview-size", "picture-size", "focus-mode", "scene-mode", "flash-mode"}) {
			String value = parameters.get(key);
			String supported = hardware().get(key + "-values");
			if ((value != null) && !value.equals(hardware().get(key)) && (supported != null) && !Arrays.asList(supported.split(",")).contains(value)) {
				throw new RuntimeException("setParameters failed: " + key + " " + value);
			}
		}
		hardware().unflatten(parameters.flatten());
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		// Here the callbacks run before takePicture returns, the raw callback is never called and
		// the preview keeps running, unlike Android, which calls them later on its event thread
		// and stops the preview.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			Camera.Size size = getParameters().getPictureSize();
			Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(40, 120, 200));
			ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, jpegData);
			frame.recycle();
			jpeg.onPictureTaken(jpegData.toByteArray(), mCamera);
		}
	}
}
