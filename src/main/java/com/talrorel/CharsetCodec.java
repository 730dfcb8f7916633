package com.talrorel;

import com.talrorel.util.TalrorelException;

/**
 * Turns the host's bytes into characters and back, one byte a character.
 */
public interface CharsetCodec {

    /**
     * One host byte in, one character out.
     */
    char decode(byte b) throws TalrorelException;

    byte[] encode(String text) throws TalrorelException;

    /** The number of byte values the codec knows. */
    int getAlphabetSize();
}
