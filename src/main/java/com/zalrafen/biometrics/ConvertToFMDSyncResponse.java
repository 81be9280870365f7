/*
 * Pairs a result code with the template bytes from a blocking FMD conversion.
 */
package com.zalrafen.biometrics;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of Biometrics.convertToFMDSync.
 */
public class ConvertToFMDSyncResponse {

    public ResultCode resultCode;

    public byte[] fmd;

    /**
     * For results without a template: fmd stays null.
     */
    public ConvertToFMDSyncResponse(ResultCode resultCode) {
        this(resultCode, null);
    }

    public ConvertToFMDSyncResponse(ResultCode resultCode, byte[] fmd) {
        this.resultCode = resultCode;
        this.fmd = fmd;
    }
}
