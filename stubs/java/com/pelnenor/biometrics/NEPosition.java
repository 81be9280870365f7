// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Eye position.
 */
public enum NEPosition {
    LEFT,
    RIGHT,
    BOTH;

    /**
     * Returns the single eyes this position covers: BOTH gives LEFT and RIGHT less those in
     * missingPositions (which may be null), and a single eye gives itself.
     */
    public NEPosition[] getAvailableParts(NEPosition[] missingPositions) {
        if (this != BOTH) {
            return new NEPosition[] { this };
        }
        List<NEPosition> parts = new ArrayList<>(Arrays.asList(LEFT, RIGHT));
        if (missingPositions != null) {
            parts.removeAll(Arrays.asList(missingPositions));
        }
        return parts.toArray(new NEPosition[0]);
    }
}
