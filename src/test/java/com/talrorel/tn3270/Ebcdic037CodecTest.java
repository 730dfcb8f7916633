/*
 * Checks Ebcdic037Codec both ways. decode maps bytes such as 0xC1 to 'A' and 0x40 to a space.
 * encode turns "Hi 42!" into six bytes, one for each character, and turns a character above 255,
 * such as the euro sign, into 0x3F between its neighbours' bytes.
 */
package com.talrorel.tn3270;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Ebcdic037CodecTest {

    @Test
    void decodesAndEncodesCodePage037() throws Exception {
        Ebcdic037Codec codec = new Ebcdic037Codec();
        assertEquals('A', codec.decode((byte) 0xC1));
        assertEquals('a', codec.decode((byte) 0x81));
        assertEquals('0', codec.decode((byte) 0xF0));
        assertEquals(' ', codec.decode((byte) 0x40));
        assertEquals('$', codec.decode((byte) 0x5B));
        assertArrayEquals(new byte[] { (byte) 0xC8, (byte) 0x89, 0x40, (byte) 0xF4, (byte) 0xF2, 0x5A },
                codec.encode("Hi 42!"));
    }

    @Test
    void encodesACharAbove255AsSub() throws Exception {
        assertArrayEquals(new byte[] { (byte) 0xC1, 0x3F, (byte) 0xC2 }, new Ebcdic037Codec().encode("A\u20acB"));
    }
}
