package com.talrorel.telnet;

import com.talrorel.CharsetCodec;
import com.talrorel.util.TalrorelException;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 code page slot of VtTerminal. Text is turned back into UTF-8 bytes so each byte fills one
 * cell, and each cell is decoded again one byte at a time: bytes below 0x80 are ASCII, the others
 * are read as ISO-8859-1.
 */
public class Utf8Codec implements CharsetCodec {

  public Utf8Codec() throws TalrorelException {
  }

  public static byte[] encode(char[] chars) {
    return new String(chars).getBytes(StandardCharsets.UTF_8);
  }

  public char decode(byte b) throws TalrorelException {
    // Masking with 0xFF maps each byte to the char of the same value, 0 to 255. This matches the
    // alphabet size of 256.
    return (char) (b & 0xFF);
  }

  public byte[] encode(String text) throws TalrorelException {
    return encode(text.toCharArray());
  }

  public int getAlphabetSize() {
    return 256;
  }
}
