// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.lang;

import android.content.Context;

/**
 * Holds the Android context that the host sets before plugging modules in.
 */
public final class NCore {

    private static volatile Context context;

    private NCore() {
    }

    /**
     * Sets the context that modules read with {@link #getContext()}.
     */
    public static void setContext(Context value) {
        context = value;
    }

    /**
     * Returns the context last set, or null if none was set.
     */
    public static Context getContext() {
        return context;
    }
}
