/*
 * Checks that Emotion, Gender and HeadPoseDirection each map every constant back from its own code
 * through valueOf, and that a code with no constant (0 for Gender, 8 for Emotion) gives null
 * rather than throwing.
 */
package com.zalrafen.face;

import static org.junit.Assert.*;

import org.junit.Test;

public class FaceEngineLookupTest {

    @Test
    public void analysisCodesLookUpTheirConstants() {
        for (FaceEngine.Emotion e : FaceEngine.Emotion.values()) {
            assertEquals(e, FaceEngine.Emotion.valueOf(e.getValue()));
        }
        for (FaceEngine.Gender g : FaceEngine.Gender.values()) {
            assertEquals(g, FaceEngine.Gender.valueOf(g.getValue()));
        }
        for (FaceEngine.HeadPoseDirection d : FaceEngine.HeadPoseDirection.values()) {
            assertEquals(d, FaceEngine.HeadPoseDirection.valueOf(d.getValue()));
        }
        assertNull(FaceEngine.Gender.valueOf(0));
        assertNull(FaceEngine.Emotion.valueOf(8));
    }
}
