/*
 * Pairs a result code with the face rectangle, in float coordinates; the example casts its edges
 * to int before drawing.
 */
package com.zalrafen.face;

import android.graphics.RectF;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of FaceEngine.detectFaceSync.
 */
public class DetectFaceSyncResponse {

    public ResultCode resultCode;

    public RectF faceRect;

    public DetectFaceSyncResponse(ResultCode resultCode, RectF faceRect) {
        this.resultCode = resultCode;
        this.faceRect = faceRect;
    }
}
