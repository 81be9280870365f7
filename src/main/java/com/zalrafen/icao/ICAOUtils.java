/*
 * Translates the numeric data group code the service reports during an ICAO read into the
 * ICAOReadIntermediateCode enum that ICAODocumentReadListener callbacks carry.
 */
package com.zalrafen.icao;

import com.zalrafen.constants.ServiceConstants;

public class ICAOUtils {

    /**
     * Maps a ServiceConstants.ICAO data group code, as the service sends it under
     * INTERMEDIATE_CODE, to its ICAOReadIntermediateCode.
     */
    public static ICAOReadIntermediateCode convertIntermediateCodeConstant(int code) {
        // The case labels must be compile-time constants, so the ServiceConstants.ICAO fields used
        // here are static final ints.
        switch (code) {
            case ServiceConstants.ICAO.DG1:
                return ICAOReadIntermediateCode.DG1;
            case ServiceConstants.ICAO.DG2:
                return ICAOReadIntermediateCode.DG2;
            case ServiceConstants.ICAO.DG3:
                return ICAOReadIntermediateCode.DG3;
            case ServiceConstants.ICAO.DG7:
                return ICAOReadIntermediateCode.DG7;
            case ServiceConstants.ICAO.DG11:
                return ICAOReadIntermediateCode.DG11;
            case ServiceConstants.ICAO.DG12:
                return ICAOReadIntermediateCode.DG12;
            // Any code outside the six listed groups yields OTHER instead of throwing, so the
            // method never returns null.
            default:
                return ICAOReadIntermediateCode.OTHER;
        }
    }
}
