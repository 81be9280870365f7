// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

/**
 * Callbacks through which a module reports capture progress to the host.
 */
public interface NDMInterfaceV1 {

    /**
     * Receives fingerprint-scanner previews and final images.
     */
    interface FScannerPreview {
        /**
         * Shows an image (null if there is none yet) with its status and returns the status the
         * capture should go on with.
         */
        NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image,
                NBiometricStatus status, Pointer pParam);
    }

    /**
     * Receives iris-scanner images.
     */
    interface IrisScannerPreview {
        /**
         * Shows the images (entries may be null) with their status and returns the status the
         * capture should go on with.
         */
        NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage[] images,
                NBiometricStatus status, Pointer pParam);
    }
}
