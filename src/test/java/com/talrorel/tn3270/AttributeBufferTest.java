/*
 * Builds an AttributeBuffer on a Tn3270Session made from two empty property sets. It checks that
 * getNextAttributeFlags returns -1 while no cell is set. It also checks that after
 * unmarkNonProtected, the cell set to 0x01 is no longer marked but the one set to 0x21 still is.
 */
package com.talrorel.tn3270;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.util.TalrorelProperties;

import org.junit.jupiter.api.Test;

class AttributeBufferTest {

    static AttributeBuffer buffer() throws Exception {
        return new AttributeBuffer(new Tn3270Session(new TalrorelProperties(), new TalrorelProperties()));
    }

    @Test
    void anUnformattedScreenHasNoAttributeFlags() throws Exception {
        assertEquals(-1, buffer().getNextAttributeFlags(new int[] { 5 }));
    }

    @Test
    void unmarkingClearsEachUnprotectedFieldOnly() throws Exception {
        AttributeBuffer buffer = buffer();
        buffer.setCell(5, 0x01);
        buffer.setCell(10, 0x21);
        buffer.unmarkNonProtected();
        assertFalse(buffer.isMarkedAt(5));
        assertTrue(buffer.isMarkedAt(10));
    }
}
