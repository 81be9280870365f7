/*
 * Pairs a result code with the FMD template bytes produced by the blocking conversion.
 */
package com.zalrafen.biometrics;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of Biometrics.convertCCFToFMDSync.
 */
public class CCFToFMDSyncResponse {

    public ResultCode resultCode;

    public byte[] fmdTemplate;

    /**
     * For results without a template: fmdTemplate stays null.
     */
    public CCFToFMDSyncResponse(ResultCode resultCode) {
        this(resultCode, null);
    }

    public CCFToFMDSyncResponse(ResultCode resultCode, byte[] fmdTemplate) {
        this.resultCode = resultCode;
        this.fmdTemplate = fmdTemplate;
    }
}
