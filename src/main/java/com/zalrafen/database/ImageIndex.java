/*
 * Names the three slot positions in the image and template lists; TOTAL is the slot count, used as
 * a loop bound.
 */
package com.zalrafen.database;

import java.util.HashMap;
import java.util.Map;

public enum ImageIndex {
    ONE(0),
    TWO(1),
    THREE(2),
    TOTAL(3);

    private static Map<Integer, ImageIndex> codeMap = new HashMap<>();
    private int code;

    ImageIndex(int code) {
        this.code = code;
    }

    static {
        for (ImageIndex index : ImageIndex.values()) {
            codeMap.put(index.code, index);
        }
    }

    /**
     * Clamps input: -1 gives ONE, and 3 or more gives THREE.
     */
    public static ImageIndex valueOf(int val) {
        if (val < ONE.getValue())
            return ONE;
        else if (val > THREE.getValue())
            return THREE;

        return codeMap.get(val);
    }

    public int getValue() {
        return this.code;
    }
}
