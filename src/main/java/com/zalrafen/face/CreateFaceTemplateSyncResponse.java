/*
 * Pairs a result code with the face template bytes from a blocking template build.
 */
package com.zalrafen.face;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of FaceEngine.createFaceTemplateSync.
 */
public class CreateFaceTemplateSyncResponse {

    public ResultCode resultCode;

    public byte[] faceTemplate;

    /**
     * For results without a template: faceTemplate stays null.
     */
    public CreateFaceTemplateSyncResponse(ResultCode resultCode) {
        this(resultCode, null);
    }

    public CreateFaceTemplateSyncResponse(ResultCode resultCode, byte[] faceTemplate) {
        this.resultCode = resultCode;
        this.faceTemplate = faceTemplate;
    }
}
