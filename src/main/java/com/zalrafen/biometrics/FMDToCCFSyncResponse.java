/*
 * Pairs a result code with the CCF template bytes from a blocking conversion.
 */
package com.zalrafen.biometrics;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of Biometrics.convertFMDToCCFSync.
 */
public class FMDToCCFSyncResponse {

    public ResultCode resultCode;

    public byte[] ccfTemplate;

    /**
     * For results without a template: ccfTemplate stays null.
     */
    public FMDToCCFSyncResponse(ResultCode resultCode) {
        this(resultCode, null);
    }

    public FMDToCCFSyncResponse(ResultCode resultCode, byte[] ccfTemplate) {
        this.resultCode = resultCode;
        this.ccfTemplate = ccfTemplate;
    }
}
