/*
 * Builds a ScreenBuffer on a Tn3270Session with empty properties and a null second argument, then
 * checks that hasIntensityBits is true for 0x28 and false for 0x0C.
 */
package com.talrorel.tn3270;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.util.TalrorelProperties;

import org.junit.jupiter.api.Test;

class ScreenBufferTest {

    @Test
    void intensityBitsAreDisplayBitsOtherThanHidden() throws Exception {
        ScreenBuffer fields = new ScreenBuffer(new Tn3270Session(new TalrorelProperties(), null));
        assertTrue(fields.hasIntensityBits((byte) 0x28));
        assertFalse(fields.hasIntensityBits((byte) 0x0C));
    }
}
