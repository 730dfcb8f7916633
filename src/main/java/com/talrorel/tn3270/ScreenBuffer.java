/*
 * Tracks one byte per screen position, where any nonzero byte marks a field attribute and bit
 * masks in it carry protection (0x20), modified (0x01), numeric (0x10) and display intensity
 * (0x0C). All reads and writes go through currentBuffer, which points at either a fixed 1920-byte
 * primary array or an alternate array sized from the session's columns and rows; the two use
 * methods copy contents across when switching. The search methods take a one-element int array
 * holding a start position and overwrite it with the found position, or with -1 or the buffer
 * length when nothing matches, and several of them lock on the session object.
 */
package com.talrorel.tn3270;

import com.talrorel.util.Util;

import java.util.Arrays;

public class ScreenBuffer {
    
    /**
     * All attribute reads, writes and searches use this array; it aliases primaryBuffer or
     * alternateBuffer, so a switch changes which array every other method sees.
     */
    private byte[] currentBuffer;
    private byte[] alternateBuffer;
    private byte[] primaryBuffer;
    private Tn3270Session screen;

    /**
     * Example: a 132 by 27 session gets a 3564-byte alternate array and a separate 1920-byte
     * primary; at 80 columns or fewer all three fields share one array of columns times rows, so
     * the buffer switches below do nothing.
     */
    ScreenBuffer(Tn3270Session screen) {
        this.screen = screen;
        int width = this.screen.getColumns();
        int height = this.screen.getRows();
        if (width > 80) {
            alternateBuffer = new byte[width * height];
            // 80 x 24 primary buffer
            primaryBuffer = new byte[1920];
            currentBuffer = primaryBuffer;
        } else {
            currentBuffer = new byte[width * height];
            alternateBuffer = primaryBuffer = currentBuffer;
        }
    }
    
    boolean hasData() {
        return !Util.isEmpty(currentBuffer);
    }
    
    public boolean isProtectedByte(byte attr) {
        if (((int) attr & 0xFF & 0x20) != 0)
            return true;
        return false;
    }
    
    boolean isProtected(int offset) {
        return isProtectedByte(currentBuffer[offset]);
    }

    public boolean isModifiedByte(byte attr) {
        if (((int) attr & 0xFF & 0x01) != 0)
            return true;
        return false;
    }
    
    boolean isModified(int offset) {
        return isModifiedByte(currentBuffer[offset]);
    }
    
    public boolean isNumericByte(byte attr) {
        if (((int) attr & 0xFF & 0x10) != 0)
            return true;
        return false;
    }
    
    boolean isNumeric(int offset) {
        return isNumericByte(currentBuffer[offset]);
    }
    
    public boolean isVisibleByte(byte attr) {
        // Visible unless both 0x0C bits are set: 0x28 is visible, 0x2C is not.
        if ((((int) attr) & 0x0C & 0xFF) != 0x0C)
            return true;
        return false;
    }

    boolean isVisible(int offset) {
        return isVisibleByte(currentBuffer[offset]);
    }

    public boolean hasIntensityBits(byte attr) {
        
        byte bits = (byte) (attr & 0x0C);
        // True only when exactly one of the two 0x0C bits is set, that is for 0x04 or 0x08; both
        // 0x00 and 0x0C give false.
        return bits != 0 && (bits ^ 0x0C) != 0;

    }

    boolean hasIntensity(int offset) {
        return hasIntensityBits(currentBuffer[offset]);
    }

    public boolean isIntensified(byte attr) {
        // Only the 0x08 pattern counts, so 0x04 has intensity bits but is not intensified.
        if ((((int) attr) & 0x0C & 0xFF) == 0x08)
            return true;
        return false;
    }

    private boolean isAttributeByte(byte attr) {
        // Any nonzero byte counts, so a cell cleared to 0 is never taken for an attribute.
        if (attr != 0)
            return true;
        return false;
    }

    boolean isAttributeAt(int offset) {
        return isAttributeByte(currentBuffer[offset]);
    }
    
    void setAttributeByte(byte val, int offset) {
        screen.attributeChanged(offset);
        // keep the low six bits and flag the byte as an attribute
        int sanitize = val & 0x3F;
        // Setting 0x80 keeps the stored byte nonzero even when val is 0, so isAttributeByte still
        // recognizes it; 0x25 is stored as 0xA5, and 0xC1 loses its top two bits and becomes 0x81.
        currentBuffer[offset] = (byte) (0x80 | sanitize);
    }

    void clearAt(int offset) {
        currentBuffer[offset] = 0x00;
    }
    
    void clearRange(int offset, int limit) {
        Arrays.fill(currentBuffer, offset, limit, (byte) 0x00);
        
    }

    void clearAll() {
        Arrays.fill(currentBuffer, (byte) 0x00);
    }
    
    byte getMaskedByte(int offset) {
        
        // This drops the 0x80 flag set by setAttributeByte, leaving the field bits: 0xA1 reads back
        // as 0x21.
        return (byte) (currentBuffer[offset] & 0x7F);
        
    }

    void clearModified(int offset) {
        
        // Clears only bit 0, so an attribute of 0xA1 becomes 0xA0 and stays nonzero, still an
        // attribute.
        currentBuffer[offset] = (byte) (currentBuffer[offset] & ~1);
        
    }
    
    /**
     * Locks this buffer first and then the session, and clears the modified bit on every attribute
     * byte whose 0x20 bit is clear; protected attributes keep their modified bit.
     */
    synchronized void clearModifiedUnprotected() {
        
        synchronized (screen) {
            
            int limit = currentBuffer.length;
            
            for (int offset = 0; offset < limit; offset++) {
                
                if (isAttributeAt(offset)) {
                    if (!isProtected(offset)) {
                        clearModified(offset);
                    }
                }
                
            }
            
        }
        
    }
    
    void setModified(int offset) {
        
        // On a zero cell this stores 0x01, which isAttributeByte then treats as an attribute.
        currentBuffer[offset] = (byte) (currentBuffer[offset] | 0x01);
        
    }

    /**
     * The start is exclusive: the scan begins one cell before offsets[0] and stops at the first
     * attribute sharing no bits with searchMask, so mask 0 accepts any attribute and 0x20 only
     * unprotected ones. Example: with offsets[0] at 100 and the nearest match at 40, it returns
     * that byte and leaves 40 in offsets[0]; with no match the loop ends at -1 and returns 0.
     */
    private byte searchBackward(byte searchMask, int[] offsets) {
        
        byte attribute = 0;
        
        int address = offsets[0];
        // A start of 0 or less has no cell before it, so the search fails at once with -1.
        if (address <= 0) {
            offsets[0] = -1;
            return 0;
        }
        
        int limit = currentBuffer.length;
        // A start at or past the end is clamped to the buffer length so the scan begins at the
        // last cell.
        if (!(address < limit)) {
            address = limit;
            offsets[0] = address;
        }
        
        offsets[0] = --address;
        while (address >= 0) {
            
            attribute = currentBuffer[address];
            
            if (isAttributeByte(attribute)) {

                if ((attribute & searchMask & 0xFF) == 0) {
                    break;
                }
                
            }
            
            attribute = 0;
            offsets[0] = --address;
            
        }

        return attribute;
        
    }
    
    /**
     * Forward twin of searchBackward: exclusive start, first attribute sharing no bits with
     * searchMask, and offsets[0] left at the buffer length when nothing matches.
     */
    private byte searchForward(byte searchMask, int[] offsets) {
        
        byte attribute = 0;
        
        int limit = currentBuffer.length;
        int address = offsets[0];
        if (!(address < limit - 1)) {
            offsets[0] = limit;
            return 0;
        }
        
        // Starts below -1 are raised to -1 so the first cell checked is 0.
        if (address < -1)
            address = -1;
        offsets[0] = ++address;
        while (address < limit) {
            
            attribute = currentBuffer[address];
            
            if (isAttributeByte(attribute)) {

                if ((attribute & searchMask & 0xFF) == 0) {
                    break;
                }
                
            }
            
            attribute = 0;
            offsets[0] = ++address;
            
        }
        
        return attribute;

    }

    /**
     * Unlike searchForward, an attribute matches only when every bit of searchMask is set in it,
     * so mask 0x20 finds protected fields.
     */
    private byte searchForwardMatching(byte searchMask, int[] offsets) {
        
        byte attribute = 0;
        
        int limit = currentBuffer.length;
        int address = offsets[0];
        if (!(address < limit - 1)) {
            offsets[0] = limit;
            return 0;
        }
        
        if (address < -1)
            address = -1;
        offsets[0] = ++address;
        
        while (address < limit) {
            
            attribute = currentBuffer[address];
            
            if (isAttributeByte(attribute)) {

                if ((attribute & searchMask & 0xFF) == ((int) searchMask & 0xFF)) {
                    break;
                }
                
            }
            
            attribute = 0;
            offsets[0] = ++address;
            
        }
        
        return attribute;

    }

    byte previousAttribute(int[] offsets) {
        
        synchronized (screen) {
            return searchBackward((byte) 0x00, offsets);
        }
        
    }

    byte nextAttribute(int[] offsets) {

        return searchForward((byte) 0x00, offsets);

    }
    
    byte previousUnprotected(int[] offsets) {

        return searchBackward((byte) 0x20, offsets);

    }

    byte nextUnprotected(int[] offsets) {
        
        synchronized (screen) {
            return searchForward((byte) 0x20, offsets);
        }

    }
    
    byte nextProtected(int[] offsets) {
        
        return searchForwardMatching((byte) 0x20, offsets);

    }

    /**
     * A first pass runs from the given start to the end; if it finds nothing, a second pass starts
     * from -1 and covers the whole buffer. The nested lock on screen inside nextUnprotected
     * succeeds because Java monitors are reentrant, and a failure leaves -1 rather than the buffer
     * length.
     */
    byte nextUnprotectedWrap(int[] offsets) {

        synchronized (screen) {
            
            byte attribute = nextUnprotected(offsets);
            if (attribute == 0) {
                offsets[0] = -1;
                attribute = nextUnprotected(offsets);
            }
            if (attribute == 0)
                offsets[0] = -1;
            
            return attribute;
            
        }
        
    }
    
    /**
     * On a miss the second pass restarts from the buffer length so it covers every cell; a failure
     * on both passes leaves -1.
     */
    byte previousUnprotectedWrap(int[] offsets) {
        
        synchronized (screen) {
            
            byte attribute = previousUnprotected(offsets);
            if (attribute == 0) {
                offsets[0] = currentBuffer.length;
                attribute = previousUnprotected(offsets);
            }
            if (attribute == 0)
                offsets[0] = -1;

            return attribute;

        }
        
    }
    
    /**
     * Tests the returned position rather than the attribute and takes no lock of its own, so each
     * of its two calls to previousAttribute locks the session separately.
     */
    byte previousAttributeWrap(int[] offsets) {
        
        byte attribute = previousAttribute(offsets);
        if (offsets[0] == -1) {
            offsets[0] = currentBuffer.length;
            attribute = previousAttribute(offsets);
        }
        return attribute;
    
    }

    /**
     * Copies the first 1920 cells of the primary into the alternate, zeroes the rest, then
     * switches; when both fields alias one array the condition is false and nothing happens.
     */
    void useAlternateBuffer() {
        if (currentBuffer != alternateBuffer) {
            System.arraycopy(primaryBuffer, 0, alternateBuffer, 0, 1920);
            Arrays.fill(alternateBuffer, 1920, alternateBuffer.length, (byte) 0);
            currentBuffer = alternateBuffer;
        }
    }
    
    void usePrimaryBuffer() {
        if (currentBuffer != primaryBuffer) {
            // Copies by index rather than by row and column, and only the first 1920 cells, so
            // anything the alternate held beyond them is not carried back.
            System.arraycopy(alternateBuffer, 0, primaryBuffer, 0, 1920);
            currentBuffer = primaryBuffer;
        }
    }
    
    public long getScreenLong() {
        return screen.getScreenStamp();
    }

}
