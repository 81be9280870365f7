/*
 * Part of the stand-in for the biometric service app (see StandInService): the fingerprint scanner and the iris camera.
 */
package com.zalrafen.service;

import android.os.Message;

class Scanners {

    private final StandInService service;

    Scanners(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        return false;
    }

    /** Stops a capture still waiting; nothing more is sent for it. */
    void cancel() {
    }
}
