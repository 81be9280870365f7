// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

/**
 * Finger position, single or two-finger.
 */
public enum NFPosition {
    UNKNOWN(false),
    RIGHT_THUMB(false),
    RIGHT_INDEX_FINGER(false),
    RIGHT_MIDDLE_FINGER(false),
    RIGHT_RING_FINGER(false),
    RIGHT_LITTLE_FINGER(false),
    LEFT_THUMB(false),
    LEFT_INDEX_FINGER(false),
    LEFT_MIDDLE_FINGER(false),
    LEFT_RING_FINGER(false),
    LEFT_LITTLE_FINGER(false),
    RIGHT_INDEX_MIDDLE_FINGERS(true),
    RIGHT_MIDDLE_RING_FINGERS(true),
    RIGHT_RING_LITTLE_FINGERS(true),
    LEFT_INDEX_MIDDLE_FINGERS(true),
    LEFT_MIDDLE_RING_FINGERS(true),
    LEFT_RING_LITTLE_FINGERS(true),
    UNKNOWN_TWO_FINGERS(true);

    private final boolean twoFingers;

    NFPosition(boolean twoFingers) {
        this.twoFingers = twoFingers;
    }

    /**
     * Returns true if the position names two fingers.
     */
    public boolean isTwoFingers() {
        return twoFingers;
    }
}
