/*
 * Plain mutable bean for one finger: a decoded Bitmap beside its encoded bytes, its pixel size and
 * a position code. Each value is set separately by a setter, with no checks and no copying.
 */
package com.zalrafen.icao;

import android.graphics.Bitmap;

/**
 * One finger image read from an ICAO document's DG3.
 */
public class FingerInfo {

    private Bitmap bitmap;

    private byte[] bytes;

    /**
     * width and height are stored on their own and not derived from the bitmap, so the two can
     * disagree if set separately.
     */
    private int width;

    private int height;

    private int position;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
