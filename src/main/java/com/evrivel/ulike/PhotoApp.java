/*
 * Shows a full-screen camera preview with shutter, flash, flip and settings buttons, and after a
 * self-timer countdown captures a photo, turns it upright, saves it as a JPEG in the media store
 * and opens PhotoTagApp with its URI. The surface callbacks control the camera's lifetime:
 * surfaceCreated opens it, surfaceChanged picks a preview size and starts the preview, and
 * surfaceDestroyed releases it. mDeviceStatus gates every button and the back key, so they act
 * only while IDLE. A shutter press sets CAPTURE, and a Timer counts down on its own thread before
 * takePicture hands off to mPictureCallback. While the screen is IDLE, the orientation listener
 * keeps mOrientation up to date; it rotates the buttons, and the picture callback later uses the
 * same value to rotate the photo.
 */
package com.evrivel.ulike;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoApp extends Activity {
	private static final String TAG = PhotoApp.class.toString();

	/**
	 * Created in initView, acquired in onResume and released in onPause, so it is held only while
	 * the activity is in the foreground.
	 */
	private PowerManager.WakeLock mWakeLock;

	enum FlashMode {FLASH_AUTO, FLASH_ON, FLASH_OFF};
	/**
	 * UNKNOWN while no camera is open: before surfaceCreated, after surfaceDestroyed, or once the
	 * settings screen is launched. CAPTURE lasts from a shutter press until a failed takePicture
	 * or a surface callback sets the state again.
	 */
	private enum DeviceStatus {UNKNOWN, IDLE, CAPTURE}

	private DeviceStatus mDeviceStatus = DeviceStatus.UNKNOWN;
	private Camera mCamera;
	private FlashMode mFlashMode = FlashMode.FLASH_AUTO;
	private boolean mPreviewRunning = false;
	/**
	 * Read from Setting and toggled between 0 and 1 by onFlip; the picture callback mirrors the
	 * image for every id except 0.
	 */
	private int mCameraId = 0;
	private int mDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Always 0, 90, 180 or 270 degrees, set by the orientation listener and applied both to the
	 * buttons and to the captured image.
	 */
	private int mOrientation = 0;
	private String mDeviceId;
	private byte[] mPhotoData;

	/**
	 * Non-null only while a countdown runs; the timer task cancels it and clears it when the count
	 * reaches zero.
	 */
	private Timer mSelfTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWakeLock.release();
		// The listener is stopped while paused so it does not rotate views in the background;
		// onResume turns it back on.
		mEventListener.disable();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
		mEventListener.enable();
		// Hides the progress bar that takePicture showed before the activity moved on to
		// PhotoTagApp.
		showProgressBar(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored during a countdown, during a capture, or while no camera is open.
		if (DeviceStatus.IDLE == mDeviceStatus) {
			super.onBackPressed();
		}
	}

	private final Camera.ShutterCallback mShutterCallback =
		new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// does nothing
		}
	};

	private final Camera.PictureCallback mPictureCallback =
		new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 1 decodes the JPEG at full resolution.
			opt.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

			Matrix matrix = new Matrix();
			// Example with mOrientation 90: camera 0 rotates by 270, while any other camera
			// rotates by 90 and is then flipped left to right by the x scale of -1.
			if (mCameraId == 0) {
				matrix.postRotate(360 - mOrientation);
				matrix.postScale(1, 1);
			} else {
				matrix.postRotate(mOrientation);
				matrix.postScale(-1, 1);
			}
			// The filter flag smooths the rotated copy; both bitmaps are recycled once the copy is
			// compressed to JPEG at quality 85.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			rotated.compress(Bitmap.CompressFormat.JPEG, 85, baos);
			bitmap.recycle();
			rotated.recycle();

			mPhotoData = baos.toByteArray();
			// storeImage returns null if the write fails, and that null is still passed to
			// PhotoTagApp as the imageUri extra.
			Uri imageUri = storeImage(mPhotoData);
			Toast.makeText(PhotoApp.this, getString(R.string.ready_to_prepare), Toast.LENGTH_SHORT).show();
			viewPhotoTagApp(imageUri);
		}
	};

	private final SurfaceHolder.Callback mSurfaceCallback =
		new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// preview surface changed
			if (mPreviewRunning == true) {
				// The preview is stopped before its size is changed and restarted below with the
				// new parameters.
				mCamera.stopPreview();
			}

			try {
				Camera.Parameters parameters = mCamera.getParameters();
				// The camera takes only a size that it supports: the one nearest the surface's size.
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				Camera.Size preview = sizes.get(0);
				for (Camera.Size size : sizes) {
					// The distance is the sum of the width and height gaps. Example: for an
					// 800x480 surface, 640x480 scores 160 and 1280x720 scores 720, so 640x480 is
					// chosen. Because the test is a strict less-than, a tie keeps the size that
					// comes first in the list.
					if (Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(preview.width - width) + Math.abs(preview.height - height)) {
						preview = size;
					}
				}
				parameters.setPreviewSize(preview.width, preview.height);
				mCamera.setParameters(parameters);
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				mPreviewRunning = true;
			} catch (Exception e) {
				// Failures are only logged, and the preview stays stopped.
				Log.e(TAG, e.toString());
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// surface created
			openCamera();
			// openCamera may already have called finish on failure; the state is set to IDLE
			// either way.
			mDeviceStatus = DeviceStatus.IDLE;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// surface destroyed
			closeCamera();
			mDeviceStatus = DeviceStatus.UNKNOWN;
		}
	};

	private View.OnClickListener mOnClickListener =
		new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks from any other view id are ignored.
			switch (v.getId()) {
			case R.id.shutter_button: onShutter(); break;
			case R.id.flash_button: onFlash(); break;
			case R.id.flip_button: onFlip(); break;
			case R.id.setting_button: onSetting(); break;
			}
		}
	};

	private OrientationEventListener mEventListener;

	private void initView() {
		// keep the CPU awake
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		// Taken from the launching intent and passed unchanged to PhotoTagApp.
		mDeviceId = getIntent().getStringExtra("deviceId");
		mCameraId = Setting.getCameraId(getApplicationContext());
		mDefaultOrientation = Setting.getDefaultOrientation(this);

		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo);

		SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camera_surface);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);
		// Push buffers are the surface type the camera preview needs on older platforms.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageButton shutterButton = (ImageButton)findViewById(R.id.shutter_button);
		shutterButton.setOnClickListener(mOnClickListener);

		ImageButton flashButton = (ImageButton)findViewById(R.id.flash_button);
		flashButton.setOnClickListener(mOnClickListener);

		ImageButton flipButton = (ImageButton)findViewById(R.id.flip_button);
		flipButton.setOnClickListener(mOnClickListener);

		ImageButton settingButton = (ImageButton)findViewById(R.id.setting_button);
		settingButton.setOnClickListener(mOnClickListener);

		mEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				int newOrientation = -1;
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return; // do not change
				}

				if (mDeviceStatus != DeviceStatus.IDLE) {
					return; // wait until finishing capture
				}

				// Each band is roughly 60 degrees wide around 0, 90, 180 or 270. Readings in the
				// gaps between bands return early and keep the last value. In portrait, the
				// mapping is 0→270, 90→180, 180→90 and 270→0; in landscape, it is 0→0, 90→270,
				// 180→180 and 270→90.
				if ((orientation < 30) || (orientation >= 330)) {
					if (mDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
						newOrientation = 270;
					} else {
						newOrientation = 0;
					}
				} else if ((orientation > 60) && (orientation <= 120)) {
					if (mDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
						newOrientation = 180;
					} else {
						newOrientation = 270;
					}
				} else if ((orientation > 150) && (orientation <= 210)) {
					if (mDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
						newOrientation = 90;
					} else {
						newOrientation = 180;
					}
				} else if ((orientation > 240) && (orientation < 300)) {
					if (mDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
						newOrientation = 0;
					} else {
						newOrientation = 90;
					}
				} else {
					return; // do not change
				}

				// rotate views according to device orientation
				mOrientation = newOrientation;
				// Every control, including the self-timer digit, is turned by the same angle that
				// the photo will be rotated by.
				findViewById(R.id.shutter_button).setRotation(newOrientation);
				findViewById(R.id.flash_button).setRotation(newOrientation);
				findViewById(R.id.flip_button).setRotation(newOrientation);
				findViewById(R.id.setting_button).setRotation(newOrientation);
				findViewById(R.id.selftimer_image).setRotation(newOrientation);
			}
		};
	}

	private void showProgressBar(boolean show) {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);

		if (show) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private synchronized void viewPhotoTagApp(Uri imageUri) {
	    final Intent intent = new Intent(PhotoApp.this, PhotoTagApp.class);
	    intent.putExtra("deviceId", mDeviceId);
	    intent.putExtra("imageUri", imageUri);
	    startActivity(intent);
	    // Replaces the default activity transition with a fade.
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void openCamera() {
		try {
			mCamera = Camera.open(mCameraId);
			// The anti-shake, flash and resolution settings are stored separately for each camera
			// id.
			boolean anti_shake = Setting.getAntiShake(getApplicationContext(), mCameraId);
			setAntiShake(anti_shake);

			String flash_mode = Setting.getFlashMode(getApplicationContext(), mCameraId);
			// Any other stored value, null included, gives FLASH_OFF.
			if ("on".equals(flash_mode)) {
				mFlashMode = FlashMode.FLASH_ON;
			} else if ("auto".equals(flash_mode)) {
				mFlashMode = FlashMode.FLASH_AUTO;
			} else {
				mFlashMode = FlashMode.FLASH_OFF;
			}
			setFlashMode(mFlashMode);

			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			if (sizes != null) {
				int resolution = Setting.getResolution(getApplicationContext(), mCameraId);
				// The stored resolution is used as an index into the camera's list of supported
				// picture sizes.
				Camera.Size size = sizes.get(resolution);
				parameters.setPictureSize(size.width, size.height);
			}
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Any failure while opening or configuring the camera ends the activity.
			finish();
		}
	}

	private void closeCamera() {
		// When no camera is open this does nothing, so a second call has no effect.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mPreviewRunning = false;
		}
	}

	private Uri storeImage(byte[] data) {
		// An empty row is inserted first to get a target URI, then the JPEG bytes are written into
		// it. If the write fails, the row is deleted and no URI is passed on.
		Uri uriTarget = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try {
			OutputStream outputStream = getContentResolver().openOutputStream(uriTarget);
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			getContentResolver().delete(uriTarget, null, null);
			uriTarget = null;
		}
		return uriTarget;
	}

	private void takePicture() {
		// Called from the Timer thread, so the camera call and the view changes are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Taking a picture stops the preview, so the flag is cleared before the call.
				mPreviewRunning = false;
				try {
					mCamera.takePicture(mShutterCallback, null, mPictureCallback);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					// No picture comes: the screen is ready for another shot.
					mDeviceStatus = DeviceStatus.IDLE;
					mEventListener.enable();
					return;
				}

				// The bar is shown only once takePicture has been accepted; onResume hides it
				// again.
				showProgressBar(true);
			}
		});
	}

	private void onShutter() {
		if (DeviceStatus.IDLE ==  mDeviceStatus) {
			// Stopping the listener freezes mOrientation and the button rotation for the whole
			// countdown and capture.
			mEventListener.disable();

			final TimerTask doTask = new TimerTask() {
				// Read once, when the task is created; the task then runs once per second.
				private int timeout = Setting.getSelfTimer(getApplicationContext());

				@Override
				public void run() {
					updateSelfTimer(timeout);
					// Example with a self-timer of 3: the runs at 0, 1 and 2 seconds show 3, 2 and
					// 1. The run at 3 seconds hides the digit, cancels the timer and takes the
					// picture. A setting of 0 takes the picture on the first run.
					if (timeout-- == 0) {
						mSelfTimer.cancel();
						mSelfTimer = null;

						takePicture();
					}
				}
			};

			// The state changes before scheduling, so a second shutter press during the countdown
			// is ignored.
			mDeviceStatus = DeviceStatus.CAPTURE;
			mSelfTimer = new Timer();
			mSelfTimer.schedule(doTask, 0, 1000);
		}
	}

	private void onFlash() {
		if (DeviceStatus.IDLE ==  mDeviceStatus) {
			// Each press cycles auto → on → off → auto.
			switch (mFlashMode) {
			case FLASH_AUTO: mFlashMode = FlashMode.FLASH_ON; break;
			case FLASH_ON: mFlashMode = FlashMode.FLASH_OFF; break;
			case FLASH_OFF: mFlashMode = FlashMode.FLASH_AUTO; break;
			}
			setFlashMode(mFlashMode);
		}
	}

	private void onFlip() {
		if (DeviceStatus.IDLE ==  mDeviceStatus) {
			// Flipping needs at least two cameras and a camera that is open now.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) &&
				(Camera.getNumberOfCameras() >= 2) && (mCamera != null)) {

				closeCamera();
				// Toggles the id between 0 and 1.
				mCameraId = (mCameraId + 1) % 2;
				openCamera();

				WindowManager wm = (WindowManager)getSystemService(Activity.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point outSize = new Point();
				display.getSize(outSize);

				SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camera_surface);
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				// The surface itself does not change on a flip, so surfaceChanged is called by
				// hand to give the new camera a preview size and display. The full display size
				// stands for the surface's size.
				mSurfaceCallback.surfaceChanged(surfaceHolder, ImageFormat.UNKNOWN, outSize.x, outSize.y);
				Setting.setCameraId(getApplicationContext(), mCameraId);
			}
		}
	}

	private void onSetting() {
		if (DeviceStatus.IDLE ==  mDeviceStatus) {
			// The camera is released and the buttons are blocked before the settings screen starts
			// for SettingActivity.REQUEST_CODE.
			mDeviceStatus = DeviceStatus.UNKNOWN;
			closeCamera();

			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("camera_id", mCameraId);
			startActivityForResult(intent, SettingActivity.REQUEST_CODE);
		}
	}

	private void updateSelfTimer(int timer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView timer_image = (ImageView)findViewById(R.id.selftimer_image);
				// self-timer digit images have consecutive resource ids
				timer_image.setImageResource(R.drawable.timer_00 + timer);
				timer_image.setVisibility((timer > 0) ? View.VISIBLE : View.INVISIBLE);
			}
		});

	}

	private void setAntiShake(boolean anti_shake) {
		// A null here, when no camera is open, skips all changes.
		Camera.Parameters parameters = (mCamera == null) ? null : mCamera.getParameters();

		if (parameters != null) {
			// The scene falls back to auto unless the camera lists steady-photo or "text"; the
			// first of these found in the list is used and marks anti-shake as supported.
			String scene_mode = Camera.Parameters.SCENE_MODE_AUTO;
			boolean anti_shake_supported = false;
			List<String> scene_modes;
			scene_modes = parameters.getSupportedSceneModes();
			if (scene_modes != null) {
				for (String key : scene_modes) {
					if (Camera.Parameters.SCENE_MODE_STEADYPHOTO.equals(key) ||
							"text".equals(key)) {
						scene_mode = key;
						anti_shake_supported = true;
						break;
					}
				}
			}
			parameters.setSceneMode(scene_mode);

			// Fixed focus is used only when anti-shake is both requested and supported. Otherwise
			// autofocus is set. A focus mode that the camera lacks is left out, as the camera
			// refuses it.
			List<String> focus_modes = parameters.getSupportedFocusModes();
			if (anti_shake && anti_shake_supported) {
				if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
			} else if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// Where video stabilization is offered, it simply follows the requested anti-shake
			// flag.
			if (parameters.isVideoStabilizationSupported()) {
				parameters.setVideoStabilization(anti_shake);
			}
			mCamera.setParameters(parameters);
		}
	}

	private void setFlashMode(FlashMode flash_mode) {
		Camera.Parameters parameters = (mCamera == null) ? null : mCamera.getParameters();

		if (parameters != null) {
			// A null current flash mode is taken to mean the camera has no flash.
			boolean flash_supported = parameters.getFlashMode() != null;
			FlashMode mode = (flash_supported == true) ? flash_mode : FlashMode.FLASH_OFF;

			ImageButton flash_button = (ImageButton)findViewById(R.id.flash_button);
			// Without a flash, the button is disabled and the mode is forced to off.
			flash_button.setEnabled(flash_supported);

			switch (mode) {
			case FLASH_AUTO:
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				flash_button.setImageResource(R.drawable.flash_auto);
				break;
			case FLASH_ON:
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				flash_button.setImageResource(R.drawable.flash_on);
				break;
			case FLASH_OFF:
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				flash_button.setImageResource(R.drawable.flash_off);
				break;
			}
			mCamera.setParameters(parameters);
			// Stores the mode string read back from the parameters, such as "auto" or "on", which
			// is the format openCamera parses.
			Setting.setFlashMode(getApplicationContext(), mCameraId, parameters.getFlashMode());
		}
	}

}
