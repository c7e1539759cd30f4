/*
 * Stand-in for Android's media store, which no provider answers under Robolectric: each insert
 * gives a new row backed by a file in the app's cache folder, which it opens for writing and
 * reading. Registered for the authority "media" with Robolectric.setupContentProvider.
 * ShadowMedia reads a row's image back, where Robolectric's own MediaStore shadow makes up a
 * 100x100 bitmap; it is registered in src/test/resources/robolectric.properties.
 */
package com.evrivel.ulike.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MediaStoreProvider extends ContentProvider {
	private int mRows = 0;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = Uri.withAppendedPath(uri, String.valueOf(++mRows));
		try {
			fileOf(row).createNewFile();
		} catch (IOException e) {
			return null;
		}
		return row;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	private File fileOf(Uri row) {
		File folder = new File(getContext().getCacheDir(), "media");
		folder.mkdirs();
		return new File(folder, row.getLastPathSegment() + ".jpg");
	}

	@Implements(MediaStore.Images.Media.class)
	public static class ShadowMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream image = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(image);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every query gives null here, unlike Android's media store, which answers with a cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return fileOf(uri).delete() ? 1 : 0;
	}
}
