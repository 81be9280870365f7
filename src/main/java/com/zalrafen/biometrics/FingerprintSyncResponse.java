/*
 * Bundles what a blocking fingerprint grab returns: the image as a Bitmap and as raw bytes, plus
 * the result code and a status text.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of Biometrics.grabFingerprintSync. bitmap and rawImage are null unless resultCode is OK.
 */
public class FingerprintSyncResponse {

    public Bitmap bitmap;

    public byte[] rawImage;

    public ResultCode resultCode;

    /**
     * Free text, not an enum, so it cannot be switched on reliably.
     */
    public String status;

    public FingerprintSyncResponse(Bitmap bitmap, byte[] rawImage, ResultCode resultCode,
                                   String status) {
        this.bitmap = bitmap;
        this.rawImage = rawImage;
        this.resultCode = resultCode;
        this.status = status;
    }
}
