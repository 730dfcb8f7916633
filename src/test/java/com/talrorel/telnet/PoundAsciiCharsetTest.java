/*
 * Checks that PoundAsciiCharset decodes byte 0x40 to '£' where AsciiCharset gives '@', while 0x41
 * still decodes to 'A' and plain ASCII text encodes unchanged.
 */
package com.talrorel.telnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PoundAsciiCharsetTest {

    @Test
    void showsTheAtSignAsPoundAndLeavesTheRestAscii() throws Exception {
        PoundAsciiCharset pound = new PoundAsciiCharset();
        assertEquals('\u00a3', pound.decode((byte) 0x40));
        assertEquals('A', pound.decode((byte) 0x41));
        assertEquals('@', new AsciiCharset().decode((byte) 0x40));
        assertArrayEquals(new byte[] { 'a', '1' }, pound.encode("a1"));
    }
}
