package com.evrivel.ulike;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as Android launches it, with the deviceId given
 * by -DdeviceId, and saves the screen to target/launch.png. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Host.device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Without -DdeviceId the device id is ULIKE-0001.
		Activity activity = Host.launch(System.getProperty("deviceId", "ULIKE-0001"));
		View screen = activity.getWindow().getDecorView();
		assertNotNull(screen.findViewById(R.id.shutter_button));
		// Zero width or height here would make createBitmap throw.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// Relative to the working directory; target must exist, as FileOutputStream creates no
		// folders.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + activity.getClass().getName() + " for " + activity.getIntent().getStringExtra("deviceId") + "; screen saved to target/launch.png");
	}
}
