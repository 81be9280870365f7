// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.images;

/**
 * Layout of one pixel.
 */
public enum NPixelFormat {
    /** One byte of grey per pixel. */
    GRAYSCALE_8U(1),
    /** Three bytes per pixel: red, green, blue. */
    RGB_8U(3);

    private final int bytesPerPixel;

    NPixelFormat(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }

    public int getBytesPerPixel() {
        return bytesPerPixel;
    }
}
