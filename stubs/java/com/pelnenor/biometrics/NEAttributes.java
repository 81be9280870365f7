// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

/**
 * Attributes of one requested eye: its position and the index of its image in a capture's
 * images array (0 until set).
 */
public class NEAttributes {

    private final NEPosition position;
    private volatile int imageIndex;

    public NEAttributes(NEPosition position) {
        this.position = position;
    }

    public NEPosition getPosition() {
        return position;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }
}
