// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.images;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;

/**
 * An image: pixels in a buffer, row by row with a stride, plus its resolution in pixels per inch.
 */
public final class NImage extends NObject {

    private final NPixelFormat pixelFormat;
    private final int width;
    private final int height;
    private final int stride;
    private final byte[] data;
    private final int offset;
    private volatile float horzResolution;
    private volatile float vertResolution;

    private NImage(NPixelFormat pixelFormat, int width, int height, int stride, byte[] data,
            int offset) {
        this.pixelFormat = pixelFormat;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.data = data;
        this.offset = offset;
    }

    /**
     * Copies a bitmap's pixels into a new RGB_8U image; alpha is dropped.
     */
    public static NImage fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] data = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            data[i * 3] = (byte) Color.red(argb[i]);
            data[i * 3 + 1] = (byte) Color.green(argb[i]);
            data[i * 3 + 2] = (byte) Color.blue(argb[i]);
        }
        return new NImage(NPixelFormat.RGB_8U, width, height, width * 3, data, 0);
    }

    /**
     * Returns a copy of srcImage in the given pixel format, with the same size and resolution.
     * Colour goes to grey as (299 R + 587 G + 114 B) / 1000, rounded; grey goes to colour by
     * repeating the value. No flags are defined, so flags must be 0.
     */
    public static NImage fromImage(NPixelFormat pixelFormat, int flags, NImage srcImage) {
        if (flags != 0) {
            throw new IllegalArgumentException("Unsupported flags: " + flags);
        }
        int bpp = pixelFormat.getBytesPerPixel();
        int srcBpp = srcImage.pixelFormat.getBytesPerPixel();
        byte[] data = new byte[srcImage.width * srcImage.height * bpp];
        int out = 0;
        for (int y = 0; y < srcImage.height; y++) {
            int in = srcImage.offset + y * srcImage.stride;
            for (int x = 0; x < srcImage.width; x++, in += srcBpp) {
                int r = srcImage.data[in] & 0xFF;
                int g = srcBpp == 3 ? srcImage.data[in + 1] & 0xFF : r;
                int b = srcBpp == 3 ? srcImage.data[in + 2] & 0xFF : r;
                if (pixelFormat == NPixelFormat.GRAYSCALE_8U) {
                    data[out++] = (byte) ((299 * r + 587 * g + 114 * b + 500) / 1000);
                } else {
                    data[out++] = (byte) r;
                    data[out++] = (byte) g;
                    data[out++] = (byte) b;
                }
            }
        }
        NImage image = new NImage(pixelFormat, srcImage.width, srcImage.height,
                srcImage.width * bpp, data, 0);
        image.horzResolution = srcImage.horzResolution;
        image.vertResolution = srcImage.vertResolution;
        return image;
    }

    /**
     * Returns an image over part of a buffer, without copying it. The buffer holds a width x
     * height image whose rows are stride bytes apart; the result is its area of areaWidth x
     * areaHeight pixels whose top-left corner is at (left, top).
     */
    public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride,
            NBuffer pixels, int left, int top, int areaWidth, int areaHeight) {
        int bpp = pixelFormat.getBytesPerPixel();
        byte[] data = pixels.getArray();
        if (width < 0 || height < 0 || stride < width * bpp
                || (long) stride * height > data.length) {
            throw new IllegalArgumentException("Buffer does not hold a " + width + "x" + height
                    + " image with stride " + stride);
        }
        if (left < 0 || top < 0 || areaWidth < 0 || areaHeight < 0
                || left + areaWidth > width || top + areaHeight > height) {
            throw new IllegalArgumentException("Area is outside the image");
        }
        return new NImage(pixelFormat, areaWidth, areaHeight, stride, data,
                top * stride + left * bpp);
    }

    public NPixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns a copy of the pixels, rows packed with no padding between them.
     */
    public byte[] getPixels() {
        int rowBytes = width * pixelFormat.getBytesPerPixel();
        byte[] pixels = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(data, offset + y * stride, pixels, y * rowBytes, rowBytes);
        }
        return pixels;
    }

    public float getHorzResolution() {
        return horzResolution;
    }

    public void setHorzResolution(float horzResolution) {
        this.horzResolution = horzResolution;
    }

    public float getVertResolution() {
        return vertResolution;
    }

    public void setVertResolution(float vertResolution) {
        this.vertResolution = vertResolution;
    }
}
