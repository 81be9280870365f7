/*
 * Static Android bitmap helpers that rotate images, convert them to and from PNG bytes, desaturate
 * them and centre-crop them; none of them keeps state.
 */
package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static Bitmap rotate(Bitmap original, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// With filtering on, createBitmap draws a smoothed, rotated copy; at 90 degrees the width
		// and height swap.
		return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	}

	public static byte[] toBytes(Bitmap bmp) {
		if (bmp == null) {
			// A null bitmap gives an empty array rather than an exception.
			return new byte[0];
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}
	}

	/**
	 * 
	 * @param data
	 * @return bitmap or null
	 */
	public static Bitmap toBitmap(byte[] data) {
		try {
			// A null array throws here and is caught, so both null and undecodable data yield
			// null.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap toGrayScale(Bitmap bmp) {
		Bitmap grayScale = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayScale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation zero maps each colour to gray and keeps alpha; drawing onto a fresh bitmap
		// leaves the input unchanged.
		cm.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(cf);
		canvas.drawBitmap(bmp, 0, 0, paint);
		return grayScale;
	}

	public static Bitmap cropToSquare(Bitmap bmp) {

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		// The shorter side sets the square size and the longer side is trimmed equally at both
		// ends; for 400x300, the side is 300, cropW is 50 and cropH is clamped from -50 to 0.
		int newSide = height > width ? width : height;
		int newHeight = height > width ? height - (height - width) : height;
		int cropW = (width - height) / 2;
		int cropH = (height - width) / 2;

		cropW = cropW < 0 ? 0 : cropW;
		cropH = cropH < 0 ? 0 : cropH;

		return Bitmap.createBitmap(bmp, cropW, cropH, newSide, newHeight);
	}
}
