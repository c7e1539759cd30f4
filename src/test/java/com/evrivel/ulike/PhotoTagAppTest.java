/*
 * Tests PhotoTagApp, the screen that collects NFC tag ids for a photo and uploads them. setUp sets
 * up a device with one camera and NFC present, starts a PhotoServer on a free port that stores
 * into a temporary folder, and points Setting's server URL at that port. It then opens the screen
 * with open(), which writes a 64x48 JPEG into the media store. Tests send tags through newIntent
 * on mTagScreen and press the screen's buttons. Uploads answer from other threads, so tests wait
 * on the message text with Host.idleUntil. tearDown backs out of whatever screen mTagScreen holds,
 * then stops the server.
 */
package com.evrivel.ulike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivel.ulike.stubs.PhotoServer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.Set;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class PhotoTagAppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Found by binding port 0; the server and the proxy in the WebClient test both use it.
	 */
	private int mPort;
	private PhotoServer mServer;
	/**
	 * Tests that reopen the screen must reassign this, so tearDown closes the latest screen.
	 */
	private ActivityController<PhotoTagApp> mTagScreen;

	@Before
	public void setUp() throws Exception {
		Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// NFC must count as present both in the adapter shadow and in the package manager's
		// features for the screen to use the adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Port 0 lets the system pick a free port. The socket is closed again so that PhotoServer
		// can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			mPort = free.getLocalPort();
		}
		mServer = new PhotoServer(folder.getRoot(), mPort);
		mServer.start();
		Setting.setServerUrl(app, "http://127.0.0.1:" + mPort + "/");
		mTagScreen = open();
	}

	@After
	public void tearDown() {
		mTagScreen.get().onBackPressed();
		mServer.stop();
	}

	/** PhotoTagApp as PhotoApp starts it, with a 64x48 JPEG in the media store. */
	private ActivityController<PhotoTagApp> open() throws Exception {
		// Each call adds a new row to the media-store provider that Host.device registered, and
		// the JPEG is written to that row.
		Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = app.getContentResolver().openOutputStream(image)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
		Intent intent = new Intent(app, PhotoTagApp.class).putExtra("deviceId", "DEV1").putExtra("imageUri", image);
		// setup() takes the activity through create, start and resume, so the screen is in front
		// and ready for tags.
		return Robolectric.buildActivity(PhotoTagApp.class, intent).setup();
	}

	private void tag(String action, byte... id) {
		// The tag carries only the given id bytes and no data to read.
		Tag tag = Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0); // 1: NfcA
		mTagScreen.newIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	/** A MIFARE Ultralight card (NfcA, MifareUltralight) whose NFC service answers a page read with the given bytes. */
	private static Tag ultralight(byte[] pages) {
		// A Proxy that answers a transceive call with a successful result carrying the given page
		// bytes, and answers every other call with true.
		InvocationHandler service = (proxy, method, args) ->
			"transceive".equals(method.getName()) ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages) : true; // isTagUpToDate
		Tag tag = new Tag(new byte[] {0x04, 0x77}, new int[] {1, 9}, new Bundle[] {new Bundle(), new Bundle()}, 0, 0,
			(INfcTag)Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, service));
		tag.setConnectedTechnology(9); // Robolectric's connect() marks only itself connected, not the tag
		return tag;
	}

	private String text(int id) {
		return ((TextView)mTagScreen.get().findViewById(id)).getText().toString();
	}

	private void tagTwoCards() {
		// The third tag repeats the first id under another action, so the expected count stays 2.
		tag(NfcAdapter.ACTION_TECH_DISCOVERED, (byte)0x04, (byte)0xA1);
		tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte)0x3C, (byte)0x0F);
		tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte)0x04, (byte)0xA1);
	}

	@Test
	public void countsEachTagOnceAndEnablesOk() {
		Activity tagScreen = mTagScreen.get();
		assertSame(tagScreen, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
		assertEquals("Tags: 0", text(R.id.count_text));
		// With no tags, OK must leave the message hidden.
		tagScreen.findViewById(R.id.ok_button).performClick();
		assertEquals(View.INVISIBLE, tagScreen.findViewById(R.id.message_text).getVisibility());

		tagTwoCards();
		assertEquals("Tags: 2", text(R.id.count_text));
		assertTrue(tagScreen.findViewById(R.id.ok_button).isEnabled());
		// Pausing must release the NFC foreground dispatch that resume enabled.
		mTagScreen.pause();
		assertSame(tagScreen, shadowOf(NfcAdapter.getDefaultAdapter(app)).getDisabledActivity());
	}

	@Test
	public void okUploadsThePhotoWithTheTagsThenCloses() throws Exception {
		tagTwoCards();
		// Sixteen bytes, or four 4-byte pages. The screen is expected to use them in place of the
		// card's id 0477, so the upload shows them as the hex 4B303037 followed by zeros.
		byte[] pages = {0x4B, 0x30, 0x30, 0x37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		mTagScreen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ultralight(pages)));
		mTagScreen.get().findViewById(R.id.ok_button).performClick();
		assertEquals(app.getString(R.string.data_uploading), text(R.id.message_text));
		// The screen must fix its orientation while the upload runs.
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mTagScreen.get().getRequestedOrientation());
		Host.idleUntil(() -> text(R.id.message_text).equals(app.getString(R.string.uploading_done)));

		// The server stores each photo as the device id, an underscore, 14 digits and ".jpg", with
		// a ".properties" file next to it.
		File[] photos = folder.getRoot().listFiles((dir, name) -> name.matches("DEV1_\\d{14}\\.jpg"));
		assertEquals(1, photos.length);
		Bitmap stored = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(64, stored.getWidth());
		Properties ids = new Properties();
		try (FileInputStream in = new FileInputStream(photos[0].getPath() + ".properties")) {
			ids.load(in);
		}
		assertEquals("DEV1", ids.getProperty("D_ID"));
		// The RFID value joins the ids with "/". The test compares them as a set, so their order
		// is not checked.
		assertEquals(Set.of("04A1", "3C0F", "4B303037000000000000000000000000"), Set.of(ids.getProperty("RFID").split("/")));

		assertFalse(mTagScreen.get().isFinishing());
		// The screen must close only after the looper has advanced by one second. A new screen
		// then starts with no tags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mTagScreen.get().isFinishing());
		mTagScreen = open();
		assertEquals("Tags: 0", text(R.id.count_text));
	}

	@Test
	public void aFailedUploadShowsTheError() throws Exception {
		// With nothing listening on the port, the upload fails and the message must start with
		// "Error: ".
		mServer.stop();
		tagTwoCards();
		mTagScreen.get().findViewById(R.id.ok_button).performClick();
		Host.idleUntil(() -> text(R.id.message_text).startsWith("Error: "));
	}

	@Test
	public void aRejectedUploadShowsTheServersMessage() throws Exception {
		// The folder is empty, so delete succeeds. The server's write then fails, and the screen
		// must show that exception text.
		folder.getRoot().delete(); // the server can't store the photo
		tagTwoCards();
		mTagScreen.get().findViewById(R.id.ok_button).performClick();
		Host.idleUntil(() -> !text(R.id.message_text).equals(app.getString(R.string.data_uploading)));
		assertTrue(text(R.id.message_text), text(R.id.message_text).startsWith("Error: java.nio.file.NoSuchFileException"));
	}

	@Test
	public void withoutItsPhotoTheScreenTakesNoTagsAndUploadsNothing() {
		// Closes the screen from setUp, then opens one without an imageUri extra. With no photo
		// the screen must ignore tags, and OK must show nothing.
		mTagScreen.get().onBackPressed();
		mTagScreen = Robolectric.buildActivity(PhotoTagApp.class, new Intent(app, PhotoTagApp.class).putExtra("deviceId", "DEV1")).setup();
		assertNull(((BitmapDrawable)((ImageView)mTagScreen.get().findViewById(R.id.camera_image)).getDrawable()).getBitmap());
		tagTwoCards();
		mTagScreen.get().findViewById(R.id.ok_button).performClick();
		assertEquals("Tags: 0", text(R.id.count_text));
		assertEquals(View.INVISIBLE, mTagScreen.get().findViewById(R.id.message_text).getVisibility());
	}

	@Test
	public void cancelClosesAndClearsTheTags() throws Exception {
		tagTwoCards();
		mTagScreen.get().findViewById(R.id.cancel_button).performClick();
		assertTrue(mTagScreen.get().isFinishing());
		mTagScreen = open();
		assertEquals("Tags: 0", text(R.id.count_text));
	}

	@Test
	public void webClientRegistersAndReadsTagsOnTheServer() throws Exception {
		// A one-element array, because the anonymous handler can assign into an array but not into
		// a local variable.
		String[] answer = new String[1];
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				answer[0] = response;
			}
		};
		// The proxy sends the register call to the test server, whatever host the call names.
		// Removing the proxy parameter in finally restores direct connections.
		WebClient.client.setProxy("127.0.0.1", mPort);
		try {
			WebClient.registerMemberAsync("DEV1", "04A1", handler, app);
			Host.idleUntil(() -> answer[0] != null);
			assertTrue(answer[0], answer[0].contains("<result>ok</result>"));
		} finally {
			WebClient.client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}

		answer[0] = null;
		// Made after the proxy is removed, this call must still reach the test server. The answer
		// must echo the mode passed, "1", as "service_mode 1".
		WebClient.readRFIDAsync("DEV1", "04A1", "1", handler, app);
		Host.idleUntil(() -> answer[0] != null);
		assertTrue(answer[0], answer[0].contains("<result>ok</result>"));
		assertTrue(answer[0], answer[0].contains("service_mode 1"));
	}
}
