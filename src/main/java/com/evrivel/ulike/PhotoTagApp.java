/*
 * Shows a photo named by the launching intent, gathers RFID identifiers from NFC tags while the
 * screen is in the foreground, and on OK uploads the JPEG-compressed photo with the joined
 * identifiers, shows the server's answer and leaves after one second. Photo bytes, bitmap, device
 * id, status and tag set are static, so they outlast the activity instance. initView fills them
 * only while mDispatchOnce is true, and reset() on back clears them for the next launch. Tags are
 * accepted only after the photo loads (IDLE), and OK uploads only from READY_SEND.
 */
package com.evrivel.ulike;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple {@link Activity} that performs RFID tagging on a photo.
 */
public class PhotoTagApp extends Activity {
	
	/**
	 * UNKNOWN before a photo loads or after reset; IDLE with the photo loaded and no tags;
	 * READY_SEND once at least one tag is stored; SEND_DATA while the upload runs, when new tags
	 * and OK taps are ignored.
	 */
	private enum DeviceStatus {
		UNKNOWN,
		IDLE,
		READY_SEND,		
		SEND_DATA
	}
	
	private static final String TAG = PhotoApp.class.toString();
	/**
	 * JPEG bytes sent by uploadPhoto; mBitmap below is only for display.
	 */
	private static byte[] mPhotoData;

	private static DeviceStatus mDeviceStatus = DeviceStatus.UNKNOWN;
	/**
	 * A set, so reading the same tag twice counts once; the count label shows its size.
	 */
	private static Set<String> mTagList = new HashSet<String>();
	
	private static String mDeviceId;
	private static Bitmap mBitmap;
	/**
	 * While true, the next initView reads the intent extras and loads the photo; it is cleared
	 * after the first load and set again by reset().
	 */
	private static boolean mDispatchOnce = true;

	/**
	 * Schedules the delayed exit after an upload result is shown.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the user interface
		initView();
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Foreground dispatch sends tag intents here, because its PendingIntent targets this
		// activity with FLAG_ACTIVITY_SINGLE_TOP.
		String action = intent.getAction();
		Log.i(TAG, "action is " + action);
		
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// Tags are dropped in UNKNOWN (no photo) and in SEND_DATA (upload running).
			if (DeviceStatus.IDLE == mDeviceStatus || DeviceStatus.READY_SEND == mDeviceStatus) {
				Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String[] techList = mytag.getTechList();
			    
			    if(Arrays.asList(techList).contains(MifareUltralight.class.getName())) {
			    	MifareUltralight mifare = MifareUltralight.get(mytag);
			    	
			    	try {
			    		mifare.connect();
			    		
			    		// readPages(4) returns 16 bytes starting at page 4, which is tag memory
			    		// and not the UID, so Ultralight keys are 32 hex characters of stored
			    		// content.
			    		byte[] payload = mifare.readPages(4);
			    		
			    		String rfid = byteArrayToHexadecimal(payload);
						Log.i(TAG, "RFID : " + rfid);
			    		
						// Status and set change only after a successful read; on IOException
						// neither changes.
						mDeviceStatus = DeviceStatus.READY_SEND;
						mTagList.add(rfid);
			    	}
			    	catch(IOException e) {
			    		Log.e(TAG, "IOException while writing MifareUltralight message...", e);
			    	}
			    	finally {
			    		if (mifare != null) {
			    			try {
			    				mifare.close();
			    			}
				    		catch (IOException e) {
				    			Log.e(TAG, "Error closing tag...", e);
				    		}
			    		}
			    		
			    		// Runs even when this read failed, and then redraws the count left by
			    		// earlier tags.
			    		if (mDeviceStatus == DeviceStatus.READY_SEND) {
							TextView countText = (TextView)findViewById(R.id.count_text);
							countText.setText(String.format(getString(R.string.count_label), mTagList.size()));

							Button okButton = (Button)findViewById(R.id.ok_button);
							okButton.setEnabled(true);
						}
			    	}
			    }
			    else {
			    	try {
			    		// Other tags are keyed by their UID, e.g. a 7-byte ID gives 14 hex
			    		// characters.
			    		String rfid = byteArrayToHexadecimal(mytag.getId());
						Log.i(TAG, "RFID : " + rfid);
						
						mDeviceStatus = DeviceStatus.READY_SEND;
						mTagList.add(rfid);
			    	}
					finally {
			    		if (mDeviceStatus == DeviceStatus.READY_SEND) {
							TextView countText = (TextView)findViewById(R.id.count_text);
							countText.setText(String.format(getString(R.string.count_label), mTagList.size()));

							Button okButton = (Button)findViewById(R.id.ok_button);
							okButton.setEnabled(true);
						}
			    	}					
			    }
			}
		}
		else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			if (DeviceStatus.IDLE == mDeviceStatus || DeviceStatus.READY_SEND == mDeviceStatus) {
				// Same handling as the non-Ultralight branch: the UID becomes the key.
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				
				try {					
		    		String rfid = byteArrayToHexadecimal(tag.getId());
					Log.i(TAG, "RFID : " + rfid);
		    		
					mDeviceStatus = DeviceStatus.READY_SEND;
					mTagList.add(rfid);
			    	}
			    finally {
			    	if (mDeviceStatus == DeviceStatus.READY_SEND) {				    			
						TextView countText = (TextView)findViewById(R.id.count_text);
						countText.setText(String.format(getString(R.string.count_label), mTagList.size()));

						Button okButton = (Button)findViewById(R.id.ok_button);
						okButton.setEnabled(true);
					}
			    }
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dispatch is held only between onResume and onPause, as NfcAdapter requires a resumed
		// activity.
		enableForegroundDispatch(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		enableForegroundDispatch(true);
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
		super.onBackPressed();

		// Runs after super.onBackPressed finishes the activity, so the next launch reloads the
		// photo and starts with no tags.
		reset();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initView()
	{
		// A new instance after the first load skips this block and shows the static bitmap and
		// count.
		if (mDispatchOnce) {
			// Get the parameters from the activity that started us
			Uri imageUri = getIntent().getParcelableExtra("imageUri");
			try {
				mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 85 on a 0–100 scale; the result is kept in memory for the upload.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				mPhotoData = baos.toByteArray();
				// Without its photo the screen stays UNKNOWN: it takes no tags and uploads nothing.
				mDeviceStatus = DeviceStatus.IDLE;
			}
			catch(Exception e) {
				// On failure the bitmap is null, so the ImageView is empty; mDispatchOnce is still
				// cleared, so no retry happens before reset().
				Log.e(TAG, e.toString());
				mBitmap = null;
			}

			mDeviceId = getIntent().getStringExtra("deviceId");
			Log.v(TAG, "deviceId : " + mDeviceId);
			
			mDispatchOnce = false;
		}
		
		// Set the main UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photo_tag);
        
        // Display the photo
        ImageView cameraImage = (ImageView)findViewById(R.id.camera_image);
    	cameraImage.setImageBitmap(mBitmap);

    	// Set up the listeners for the buttons
        Button okButton = (Button)findViewById(R.id.ok_button);
        okButton.setOnClickListener(mOnClickListener);
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mOnClickListener);

        // Show count
        TextView countText = (TextView)findViewById(R.id.count_text);
		// Uses the static set, so a rebuilt screen shows tags read earlier.
		countText.setText(String.format(getString(R.string.count_label), mTagList.size()));
	}
	
	private void showMessage(String message)
	{
		TextView messageText = (TextView)findViewById(R.id.message_text);		
		messageText.setText(message);
		messageText.setVisibility(View.VISIBLE);
	}
	
	private void showProgressBar(boolean show)
	{
		ProgressBar progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		if (show) {
			progressBar1.setVisibility(View.VISIBLE);
			// Restarts the bar from zero each time it is shown.
			progressBar1.setProgress(0);
		}
		else {
			progressBar1.setVisibility(View.INVISIBLE);
		}
	}
	
	private void enableForegroundDispatch(boolean enable)
	{
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		// On a device with no NFC adapter the method does nothing, in both enable and disable.
		if (nfcManager != null && nfcManager.getDefaultAdapter() != null) {
			if (enable) {
				// Create a PendingIntent so that it is sent from our intent when we find a tag
				PendingIntent intent = PendingIntent.getActivity(
						this,
						0,
						new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
						0);

				// Restrict NDEF dispatch to text mime types using IntentFilter
				IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			    try {
			    	ndef.addDataType("text/*");
			    }
			    catch (IntentFilter.MalformedMimeTypeException e) { 
			    	// The MIME type is a constant, so this is turned into an unchecked exception.
			    	throw new RuntimeException("fail", e);
			    }

			    IntentFilter[] intentFiltersArray = { ndef };
			    // A tag matches this list if it supports NfcA.
			    String[][] techListsArray = { new String[] { NfcA.class.getName() } };
	
			    // Start foreground dispatch for the filters and tech lists above.
			    nfcManager.getDefaultAdapter().enableForegroundDispatch(this, intent, intentFiltersArray, techListsArray);
			}
			else {
				nfcManager.getDefaultAdapter().disableForegroundDispatch(this);
			}
		}
	}
	
	/**
	 * Each byte becomes two uppercase hex characters, high nibble first: {0x3F, 0xA5} gives
	 * "3FA5"; an empty array gives "".
	 */
	private String byteArrayToHexadecimal(byte[] buffer) {
		String temp = "";

		for( int i = 0; i < buffer.length; i++ ) {
			// Bytes are signed, so >> sign-extends; the mask keeps only the nibble: 0xA5 is -91,
			// -91 >> 4 is -6, and -6 & 0x0F is 10, which prints as 'A'.
			temp += byte2Char(buffer[i] >> 4 & 0x0F);
			temp += byte2Char(buffer[i] & 0x0F);
		}
		
		return temp;
	}

	private char byte2Char(int data) {
		// 0–9 map to '0' (0x30) plus the value; 10–15 map to 'A' (0x41) plus value minus 10, so 12
		// gives 'C'.
		return (data & 0x0F) < 0x0A ? (char)((data & 0x0F) + 0x30) : (char)((data & 0x0F) - 10 + 0x41);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.ok_button:	// OK button
					onOk();
					break;

				case R.id.cancel_button:	// CANCEL button
					// Cancel goes through onBackPressed so reset() also runs.
					onBackPressed();
					break;
			}
		}
	};
	
	/**
	 * The status check blocks a second upload: a repeated tap sees SEND_DATA and does nothing.
	 */
	private synchronized void onOk() {
		if (mDeviceStatus == DeviceStatus.READY_SEND) {
			// Update the device status
			mDeviceStatus = DeviceStatus.SEND_DATA;
		
			// Lock screen rotation
	        setOrientationLock(true);

			// Upload the photo to the web service
			showMessage(getString(R.string.data_uploading));
			uploadPhoto();
		}
	}

	private synchronized void reset() {
		mDeviceStatus = DeviceStatus.UNKNOWN;
		mDispatchOnce = true;
		// A new set replaces the old one; mBitmap and mPhotoData are left as they are until the
		// next initView load.
		mTagList = new HashSet<String>();
	}
		
	private synchronized void setOrientationLock(boolean lock){
        // Combines the current rotation with the default orientation to pick a fixed orientation;
        // with lock false it stays UNSPECIFIED and rotation is free again.
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int config = Setting.getDefaultOrientation(this);
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (lock) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = (config == Configuration.ORIENTATION_PORTRAIT ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                	// For example, when the default is not portrait and the device is at
                	// ROTATION_90, the screen locks to reverse portrait.
                	orientation = (config == Configuration.ORIENTATION_PORTRAIT ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                	break;
                case Surface.ROTATION_180:
                	orientation = (config == Configuration.ORIENTATION_PORTRAIT ?
                			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                	break;
                default:
                	orientation = (config == Configuration.ORIENTATION_PORTRAIT ?
                			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                	break;
            }
        }

        setRequestedOrientation(orientation);
    }
	
	private void uploadPhoto()
	{
		// Build a filename from the device id and the current time
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		// The name is the device id, an underscore, a 14-digit local timestamp to the second, and
		// ".jpg".
		String filename = mDeviceId + "_" + dateFormat.format(today) + ".jpg";
		Log.i(TAG, "filename is " + filename);
		
		// Join the RFIDs with '/'
		String rfid = null;
		// HashSet order is unspecified, so {"A","B"} may join as "A/B" or "B/A". An empty set
		// leaves null, but reaching here needs READY_SEND, which needs at least one tag.
		for (String value : mTagList) {
			if (rfid == null) {
				rfid = value;
			}
			else {
				rfid = rfid + "/" + value;
			}
		}
		
		WebClient.uploadPhotoAsync(
				mDeviceId,
				rfid,
				new ByteArrayInputStream(mPhotoData),
				filename,
				new AsyncHttpResponseHandlerEx(this),
				this);
	}
	
	/**
	 * onStart clears the result, onSuccess or onFailure sets resultMsg, and onFinish shows it and
	 * schedules the exit.
	 */
	private class AsyncHttpResponseHandlerEx extends AsyncHttpResponseHandler {
		private final Context context;
		private boolean result;
		private String resultMsg;

		public AsyncHttpResponseHandlerEx(Context context) {
			this.context = context;
		}
		
		@Override
		public void onStart() {
			showProgressBar(true);
			result = false;
			resultMsg = "";
		}
		
		@Override
		public void onSuccess(String response) {
			try {
				// Create a DocumentBuilderFactory object from a factory
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Create a DocumentBuilder object from the factory
				DocumentBuilder parser = dbFactory.newDocumentBuilder();
				// Trim the response
				String s = response.trim();
				// Only the trimmed text is parsed; getBytes uses the platform default charset.
				Document document = parser.parse(new ByteArrayInputStream(s.getBytes()));
				// Obtain the root node of the document tree
				Element root = document.getDocumentElement();
				// Obtain the child nodes of the root
				NodeList nodeList = root.getChildNodes();
				// Read the result fields
				for (int i=0; i<nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Only direct element children of the root are read, with names compared
						// case-insensitively: <r><result>OK</result><resultMsg>x</resultMsg></r>
						// sets result to true. An element with no child yields "".
						String temp = (node.getFirstChild() != null) ? node.getFirstChild().getNodeValue() : "";
						
						if (node.getNodeName().compareToIgnoreCase("result") == 0) {
							result = temp.compareToIgnoreCase("ok") == 0;
						}
						else if (node.getNodeName().compareToIgnoreCase("resultMsg") == 0) {
							resultMsg = temp;
						}
					}
				}
				
				// On success the server text is replaced by the done message; otherwise it is
				// wrapped in the error label.
				resultMsg = result ? getString(R.string.uploading_done) : String.format(getString(R.string.error_label), resultMsg);
			}
			catch (Exception e) {
				Log.e(TAG, e.toString());
				// If the response cannot be parsed, the raw response is shown inside the error
				// label.
				resultMsg = String.format(getString(R.string.error_label), response);
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			resultMsg = String.format(getString(R.string.error_label), response);
		}

		@Override
		public void onFinish() {
			showProgressBar(false);
			showMessage(resultMsg);
			
			// Exit activity after 1 sec.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Going back one second later finishes the screen and resets the shared state
					// for the next launch.
					onBackPressed();
				}
			}, 1000);
		}
	}
}
