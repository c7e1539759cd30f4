/*
 * Shows and edits the stored settings for one camera, whose id arrives in the starting Intent. The
 * activity holds the camera open while visible so it can read what that camera supports: scene
 * modes, flash and picture sizes. Five rows each open a dialog; a choice is written through
 * Setting and then update() rebuilds every label and row state from the stored values and the
 * camera's parameters. The camera is opened in onCreate or onResume and released on pause or back.
 * update() and viewResolution() need it open.
 */
package com.evrivel.ulike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SettingActivity extends Activity {
	public static final int REQUEST_CODE = 1000;

	/**
	 * Opened only to read capabilities; it is null between closeCamera() and the next
	 * openCamera().
	 */
	private Camera mCamera;
	/**
	 * Both the camera to open and the suffix of every per-camera preference key.
	 */
	private Integer mCameraId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		setTitle(getResources().getString(R.string.setting_title));

		LinearLayout setting_item1 = (LinearLayout)findViewById(R.id.setting_item1);
		setting_item1.setOnClickListener(mOnClickListener);
		LinearLayout setting_item2 = (LinearLayout)findViewById(R.id.setting_item2);
		setting_item2.setOnClickListener(mOnClickListener);
		LinearLayout setting_item3 = (LinearLayout)findViewById(R.id.setting_item3);
		setting_item3.setOnClickListener(mOnClickListener);
		LinearLayout setting_item4 = (LinearLayout)findViewById(R.id.setting_item4);
		setting_item4.setOnClickListener(mOnClickListener);
		LinearLayout setting_item5 = (LinearLayout)findViewById(R.id.setting_item5);
		setting_item5.setOnClickListener(mOnClickListener);

		// With no extra, camera 0 is used.
		mCameraId = getIntent().getIntExtra("camera_id", 0);

		// Must come before update(), which reads this camera's parameters.
		openCamera();

		update();
	}

	public void onBackPressed() {
		closeCamera();

		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs straight after onCreate; the null check keeps the camera from being
		// opened twice.
		if (mCamera == null) {
			openCamera();
		}
	}

	private void openCamera() {
		// Camera.open throws a RuntimeException when the camera cannot be opened, for example
		// while another app holds it.
		mCamera = Camera.open(mCameraId);
	}

	private void closeCamera() {
		// The camera is released on back and again on pause: the second finds none.
		if (mCamera != null) {
			mCamera.release();
			// Nulling the field lets onResume tell that a new open is needed.
			mCamera = null;
		}
	}

	/**
	 * Rebuilds all five labels from storage and the open camera, and enables the anti-shake and
	 * flash rows only when the camera supports them.
	 */
	private void update() {
		// Get parameters
		Parameters parameters = mCamera.getParameters();

		// Steady photo
		boolean anti_shake_supported = false;
		List<String> scene_modes = parameters.getSupportedSceneModes();
		// getSupportedSceneModes can return null when the camera has no scene modes, which leaves
		// anti-shake unsupported.
		if (scene_modes != null) {
			for (String mode : scene_modes) {
				if (Parameters.SCENE_MODE_STEADYPHOTO.equals(mode) || "text".equals(mode)) {
					anti_shake_supported = true;
					break;
				}
			}
		}

		// A stored "on" still shows as off on a camera without a matching scene mode.
		boolean anti_shake = anti_shake_supported && Setting.getAntiShake(getApplicationContext(), mCameraId);
		
		// Flash mode
		String flash_mode = Setting.getFlashMode(getApplicationContext(), mCameraId);

		// Flash support
		boolean enable_flash = parameters.getFlashMode() != null;
		
		// Flash mode
		if (!enable_flash) {
			// With no flash, the label reads off whatever is stored; a stored value matching none
			// of the three modes is shown as the raw string.
			flash_mode = getResources().getString(R.string.flash_mode_off);
		} else if (flash_mode.equals(Parameters.FLASH_MODE_AUTO)) {
			flash_mode = getResources().getString(R.string.flash_mode_auto);
		} else if (flash_mode.equals(Parameters.FLASH_MODE_ON)) {
			flash_mode = getResources().getString(R.string.flash_mode_on);
		} else if (flash_mode.equals(Parameters.FLASH_MODE_OFF)) {
			flash_mode = getResources().getString(R.string.flash_mode_off);
		}

		// Resolution
		int selected = Setting.getResolution(getApplicationContext(), mCameraId);
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		// The stored index must fall within this camera's list; for example index 0 with a first
		// size of 1920 by 1080 gives the label "1920x1080".
		Camera.Size size = sizes.get(selected);
		String resolution = size.width + "x" + size.height;

		// Self timer
		String self_timer = getResources().getString(R.string.flash_mode_off);
		Integer timer = Setting.getSelfTimer(getApplicationContext());
		// A stored 10 shows "10 sec"; 0 keeps the off label.
		if (timer > 0) {
			self_timer = timer + " sec";
		}
		
		TextView steady_photo_text = (TextView)findViewById(R.id.steady_photo_text);
		steady_photo_text.setText(anti_shake ? getResources().getString(R.string.setting_on) : getResources().getString(R.string.setting_off));

		TextView flash_mode_text = (TextView)findViewById(R.id.flash_mode_text);
		flash_mode_text.setText(flash_mode);

		TextView resolution_text = (TextView)findViewById(R.id.resolution_text);
		resolution_text.setText(resolution);

		TextView server_url_text = (TextView)findViewById(R.id.server_url_text);
		server_url_text.setText(Setting.getServerUrl(getApplicationContext()));
		
		TextView timer_text = (TextView)findViewById(R.id.timer_text);
		timer_text.setText(self_timer);
		
		LinearLayout setting_item1 = (LinearLayout)findViewById(R.id.setting_item1);
		// A disabled row gets no clicks, so its dialog cannot open.
		setting_item1.setEnabled(anti_shake_supported);

		LinearLayout setting_item2 = (LinearLayout)findViewById(R.id.setting_item2);
		setting_item2.setEnabled(enable_flash);
	}

	private void viewAntiShake() {
		String[] items = getResources().getStringArray(R.array.anti_shake);
		// Position 1 in the dialog stands for on and 0 for off, both here and in the click
		// handler.
		int i = Setting.getAntiShake(getApplicationContext(), mCameraId) ? 1 : 0;

		AlertDialog.Builder ab = new AlertDialog.Builder(SettingActivity.this);
		ab.setTitle(getResources().getString(R.string.setting_menu_title1));
		ab.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saved at once; update() then refreshes the label.
				Setting.setAntiShake(getApplicationContext(), mCameraId, whichButton == 1);
				dialog.dismiss();
				update();
			}
		});
		ab.show();
	}

	private void viewFlashMode() {
		String current = Setting.getFlashMode(getApplicationContext(), mCameraId);
		int selected = 0;
		// Off, on and auto map to positions 0, 1 and 2 and must match the order of
		// R.array.flash_mode; an unknown stored value selects 0.
		if (Parameters.FLASH_MODE_OFF.equals(current)) {
			selected = 0;
		} else if (Parameters.FLASH_MODE_ON.equals(current)) {
			selected = 1;
		} else if (Parameters.FLASH_MODE_AUTO.equals(current)) {
			selected = 2;
		}

		String[] items = getResources().getStringArray(R.array.flash_mode);

		AlertDialog.Builder ab = new AlertDialog.Builder(SettingActivity.this);
		ab.setTitle(getResources().getString(R.string.setting_menu_title2));
		ab.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Writes back the same position-to-mode mapping used to preselect the item above.
				switch (whichButton) {
				case 0:
					Setting.setFlashMode(getApplicationContext(), mCameraId, Parameters.FLASH_MODE_OFF);
					break;
				case 1:
					Setting.setFlashMode(getApplicationContext(), mCameraId, Parameters.FLASH_MODE_ON);
					break;
				case 2:
					Setting.setFlashMode(getApplicationContext(), mCameraId, Parameters.FLASH_MODE_AUTO);
					break;
				}

				dialog.dismiss();
				update();
			}
		});
		ab.show();
	}

	private void viewResolution() {
		// Get parameters
		Parameters parameters = mCamera.getParameters();

		// The dialog position saved below indexes this same list, which update() reads again to
		// build its label.
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		int selected = Setting.getResolution(getApplicationContext(), mCameraId);

		String[] items = new String[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size size = sizes.get(i);
			// Labels use the same "WxH" form as update().
			items[i] = size.width + "x" + size.height;
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(SettingActivity.this);
		ab.setTitle(getResources().getString(R.string.setting_menu_title3));
		ab.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stores the position, not the size, so the value is only meaningful for this
				// camera's list.
				Setting.setResolution(getApplicationContext(), mCameraId, whichButton);
				dialog.dismiss();
				update();
			}
		});
		ab.show();
	}
	
	private void viewServerUrl() {
		new AddressDialog(this).show();
	}

	/**
	 * Inner class, so it can reach the outer activity's update() once the URL is saved.
	 */
	class AddressDialog extends Dialog {
		public AddressDialog(Context context) {
			super(context);

			setContentView(R.layout.setting_address);
			setTitle(getResources().getString(R.string.setting_menu_title4));
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			EditText editText1 = (EditText)findViewById(R.id.editText1);
			// Prefilled with the stored URL, or BASE_URL when none is saved.
			editText1.setText(Setting.getServerUrl(getApplicationContext()));

			Button button1 = (Button)findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText editText1 = (EditText)findViewById(R.id.editText1);
					// Saved exactly as typed; WebClient appends paths such as "url/rfid.asp"
					// directly, so the URL needs a trailing slash.
					Setting.setServerUrl(getApplicationContext(), editText1.getEditableText().toString());
					dismiss();
					update();
				}
			});
		}
	}
	
	private void viewSelfTimer() {
		int current = Setting.getSelfTimer(getApplicationContext());
		int selected = 0;
		
		// Values parallel to the labels below; if the stored timer is not in the array, position 0
		// is preselected.
		int[] timers = getResources().getIntArray(R.array.self_timer);
			for (int i = 0; i < timers.length; i++) {
			if (timers[i] == current) {
				selected = i;
				break;
			}
		}

		String[] items = getResources().getStringArray(R.array.self_timer_lable);
		
		AlertDialog.Builder ab = new AlertDialog.Builder(SettingActivity.this);
		ab.setTitle(getResources().getString(R.string.setting_menu_title5));
		ab.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saves the number of seconds at the chosen position, not the position itself.
				Setting.setSelfTimer(getApplicationContext(), timers[whichButton]);
				dialog.dismiss();
				update();
			}
		});
		ab.show();
	}

	/**
	 * Sends each row's click to its dialog by view id; rows 1 to 5 are anti-shake, flash,
	 * resolution, server URL and self-timer.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_item1:
				viewAntiShake();
				break;
			case R.id.setting_item2:
				viewFlashMode();
				break;
			case R.id.setting_item3:
				viewResolution();
				break;
			case R.id.setting_item4:
				viewServerUrl();
				break;
			case R.id.setting_item5:
				viewSelfTimer();
				break;
			}
		}
	};
}
