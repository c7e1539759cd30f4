/*
 * Stand-in for the camera device under Robolectric, which has none. Robolectric's ShadowCamera hands
 * takePicture's JPEG callback an empty array; this one hands it a real JPEG of the picture size set
 * on the camera's parameters.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.evrivel.ulike.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	/** The camera opened last, as the app holds it. */
	public static Camera lastOpened;

	@RealObject
	private Camera mCamera;

	@Implementation
	protected static Camera open(int cameraId) {
		lastOpened = ShadowCamera.open(cameraId);
		return lastOpened;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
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
