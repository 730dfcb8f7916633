/*
 * Maps single host bytes to characters through a Java charset. Both decode methods go through
 * toChar, so a subclass that overrides toChar changes how bytes read. encode converts whole
 * strings with the charset directly and never uses toChar.
 */
package com.talrorel;

import com.talrorel.util.TalrorelException;

import java.nio.charset.Charset;

/**
 * A single-byte code page named by its Java charset name. Subclasses change single bytes by
 * overriding toChar.
 */
public class CodePage implements CharsetCodec {

    private Charset charset;

    public CodePage(String name) throws TalrorelException {
        try {
            charset = Charset.forName(name);
        } catch (RuntimeException e) {
            throw new TalrorelException(TalrorelException.CODEPAGE_ERROR, "Unknown code page " + name, e);
        }
    }

    public char toChar(byte b) throws TalrorelException {
        // For a single-byte charset each byte decodes to one char. A byte the charset cannot map
        // decodes to its replacement character instead of failing.
        return new String(new byte[] { b }, charset).charAt(0);
    }

    public char decode(byte b) throws TalrorelException {
        return toChar(b);
    }

    public char[] decode(byte[] bytes) throws TalrorelException {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = toChar(bytes[i]);
        }
        return chars;
    }

    public byte[] encode(String text) throws TalrorelException {
        return text.getBytes(charset);
    }

    public int getAlphabetSize() {
        return 256;
    }
}
