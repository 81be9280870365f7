/*
 * File helpers that turn a null path into a no-op: decode an image to a Bitmap, or delete a file.
 */
package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FileUtils {

	/**
	 * The decoded image file; null for a null path or a file that can't be decoded.
	 */
	public static Bitmap readBitmap(String path) {
		if (path == null) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The boolean from File.delete is ignored, so a missing file passes silently.
	 */
	public static void delete(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}
}
