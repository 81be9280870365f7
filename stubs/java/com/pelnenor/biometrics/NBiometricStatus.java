// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

/**
 * Outcome of a capture or of one of its steps.
 */
public enum NBiometricStatus {
    NONE,
    OK,
    CANCELED,
    OBJECT_NOT_FOUND,
    CAPTURE_ERROR,
    TIMEOUT
}
