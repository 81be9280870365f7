/*
 * Checks BitmapUtils and HexUtils under Robolectric: bitmaps survive a round trip through bytes,
 * and rotation, grey conversion and square cropping keep pixels where expected. HexUtils tests
 * cover empty, null and out-of-range input as well as normal bytes.
 */
package com.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** A w x h white bitmap with its top-left pixel red. */
    private static Bitmap marked(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.RED);
        return bmp;
    }

    @Test
    public void bytesRoundTripKeepsPixelsAndRefusesUndecodableData() {
        // The red corner and white far corner survive encoding to bytes and decoding back, so both
        // size and pixel positions are kept.
        Bitmap back = BitmapUtils.toBitmap(BitmapUtils.toBytes(marked(4, 3)));
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(Color.RED, back.getPixel(0, 0));
        assertEquals(Color.WHITE, back.getPixel(3, 2));

        // A null bitmap gives an empty array, while null, empty or undecodable bytes give a null
        // bitmap instead of throwing.
        assertEquals(0, BitmapUtils.toBytes(null).length);
        assertNull(BitmapUtils.toBitmap(null));
        assertNull(BitmapUtils.toBitmap(new byte[0]));
        assertNull(BitmapUtils.toBitmap(new byte[]{1, 2, 3, 4}));
    }

    @Test
    public void rotateTurnsTheImage() {
        // Turning a 4x2 bitmap by 90 swaps its size to 2x4, and the red pixel moves from (0,0) to
        // (1,0), the top-right corner, which is a clockwise turn.
        Bitmap turned = BitmapUtils.rotate(marked(4, 2), 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(1, 0));
        assertEquals(Color.WHITE, turned.getPixel(0, 0));
    }

    @Test
    public void grayScaleDropsColourAndKeepsAlpha() {
        Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.rgb(200, 30, 60));
        bmp.setPixel(1, 0, Color.TRANSPARENT);
        Bitmap grey = BitmapUtils.toGrayScale(bmp);
        int c = grey.getPixel(0, 0);
        assertEquals(Color.red(c), Color.green(c));
        assertEquals(Color.green(c), Color.blue(c));
        // Red 200, green 30 and blue 60 must give a grey level strictly between the smallest and
        // largest channel.
        assertTrue(Color.red(c) > 30 && Color.red(c) < 200);
        assertEquals(255, Color.alpha(c));
        assertEquals(0, Color.alpha(grey.getPixel(1, 0)));
    }

    @Test
    public void cropToSquareKeepsTheCentre() {
        // Cropping 6x4 to 4x4 keeps columns 1 to 4, so blue at (1,0) lands at (0,0) and the red
        // corner is cut off.
        Bitmap wide = marked(6, 4);
        wide.setPixel(1, 0, Color.BLUE);
        Bitmap square = BitmapUtils.cropToSquare(wide);
        assertEquals(4, square.getWidth());
        assertEquals(4, square.getHeight());
        assertEquals(Color.BLUE, square.getPixel(0, 0));

        // For a 4x6 bitmap the crop keeps rows 1 to 4, so blue at (0,1) lands at (0,0).
        Bitmap tall = marked(4, 6);
        tall.setPixel(0, 1, Color.BLUE);
        square = BitmapUtils.cropToSquare(tall);
        assertEquals(4, square.getWidth());
        assertEquals(4, square.getHeight());
        assertEquals(Color.BLUE, square.getPixel(0, 0));
    }

    @Test
    public void hexWritesTwoDigitsPerByte() {
        // Each byte becomes two uppercase hex digits, including zero as 00 and -1 as FF.
        assertEquals("1FA000", HexUtils.toString(new byte[]{0x1F, (byte) 0xA0, 0}));
        assertEquals("FF", HexUtils.toString((byte) -1));
        // The offset and length form takes one byte from index 1; a range past the array's end
        // gives an empty string.
        assertEquals("A0", HexUtils.toString(new byte[]{0x1F, (byte) 0xA0}, 1, 1));
        assertEquals("", HexUtils.toString((byte[]) null));
        assertEquals("", HexUtils.toString(new byte[]{1}, 1, 2));
        // An array of arrays is written as braces around one bracketed row per line, each followed
        // by a comma, with a null row shown as empty brackets.
        assertEquals("{\n[0102],\n[],\n}", HexUtils.toString(new byte[][]{{1, 2}, null}));
        assertEquals("{}", HexUtils.toString((byte[][]) null));
    }
}
