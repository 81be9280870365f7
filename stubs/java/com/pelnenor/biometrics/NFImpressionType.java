// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

/**
 * How a fingerprint is taken.
 */
public enum NFImpressionType {
    LIVE_SCAN_PLAIN,
    LIVE_SCAN_ROLLED
}
