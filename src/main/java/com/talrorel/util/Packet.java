package com.talrorel.util;

import java.io.ByteArrayOutputStream;

/**
 * A block of bytes sent to or received from the host, read back in order.
 */
public class Packet {

    private ByteArrayOutputStream bytes;

    private int position;

    private byte[] data;

    public Packet(int size) {
        bytes = new ByteArrayOutputStream(size);
    }

    public Packet(byte[] data) {
        // data.length is only the initial capacity. A null array throws NullPointerException.
        this(data.length);
        write(data);
    }

    public void write(byte[] b) {
        bytes.write(b, 0, b.length);
        // The cached array is dropped on every write so that toByteArray and read see the new
        // bytes.
        data = null;
    }

    public void write(int b) {
        bytes.write(b);
        data = null;
    }

    public int size() {
        return bytes.size();
    }

    /** Returns the next unread byte, or -1 when all have been read. */
    public int read() {
        // position survives writes, so bytes written after some reads are read next.
        byte[] b = toByteArray();
        // & 0xFF makes byte 0xFF read as 255, distinct from the -1 end marker.
        return position < b.length ? b[position++] & 0xFF : -1;
    }

    public byte[] toByteArray() {
        if (data == null) {
            data = bytes.toByteArray();
        }
        return data;
    }
}
