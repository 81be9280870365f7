/*
 * Public-field holder for a card reply, set once in the constructor.
 */
package com.zalrafen.biometrics;

import com.zalrafen.biometrics.Biometrics.ResultCode;

/**
 * Result of BiometricsManager.cardCommandSync: the card's response data and its status words
 * SW1 and SW2.
 */
public class CardCommandResponse {

    /**
     * SW1 and SW2 are signed Java bytes, so 0x90 reads as -112; mask with 0xFF before comparing
     * with hex constants.
     */
    public byte sw1;

    public byte sw2;

    public byte[] data;

    public ResultCode resultCode;

    public CardCommandResponse(byte sw1, byte sw2, byte[] data, ResultCode resultCode) {
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = data;
        this.resultCode = resultCode;
    }
}
