/*
 * Pairs a result code with the float match score; both fields are public and mutable.
 */
package com.zalrafen.biometrics;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of Biometrics.compareFMDSync.
 */
public class CompareFMDSyncResponse {

    public ResultCode resultCode;

    public float score;

    public CompareFMDSyncResponse(ResultCode resultCode, float score) {
        this.resultCode = resultCode;
        this.score = score;
    }
}
