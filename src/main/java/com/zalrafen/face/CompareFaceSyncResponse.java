/*
 * Pairs a result code with an int score, unlike the float score of CompareFMDSyncResponse.
 */
package com.zalrafen.face;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of FaceEngine.compareFaceSync.
 */
public class CompareFaceSyncResponse {

    public ResultCode resultCode;

    public int score;

    public CompareFaceSyncResponse(ResultCode resultCode, int score) {
        this.resultCode = resultCode;
        this.score = score;
    }
}
