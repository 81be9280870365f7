// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.io;

/**
 * A block of bytes.
 */
public final class NBuffer {

    private final byte[] array;

    private NBuffer(byte[] array) {
        this.array = array;
    }

    /**
     * Wraps the array without copying it.
     */
    public static NBuffer fromArray(byte[] array) {
        if (array == null) {
            throw new NullPointerException("array");
        }
        return new NBuffer(array);
    }

    /**
     * Returns the wrapped array itself.
     */
    public byte[] getArray() {
        return array;
    }
}
