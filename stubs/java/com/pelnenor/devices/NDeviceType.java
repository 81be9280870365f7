// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.devices;

/**
 * Kinds of device that a module can provide.
 */
public enum NDeviceType {
    FSCANNER,
    IRIS_SCANNER,
    CAMERA
}
