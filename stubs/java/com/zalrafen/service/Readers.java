/*
 * Part of the stand-in for the biometric service app (see StandInService): the smart card, eKTP, MRZ and ePassport readers and ICAO document reading.
 */
package com.zalrafen.service;

import android.os.Message;

class Readers {

    private final StandInService service;

    Readers(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        return false;
    }
}
