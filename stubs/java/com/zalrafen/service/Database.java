/*
 * Part of the stand-in for the biometric service app (see StandInService): the biometric database.
 */
package com.zalrafen.service;

import android.os.Message;

class Database {

    private final StandInService service;

    Database(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        return false;
    }
}
