package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

public class PoundAsciiCharset extends 
	CodePage {
	
	/**
	 * Package-private constructor, so instances are created only inside this package.
	 */
	PoundAsciiCharset() throws TalrorelException {
		super("ASCII");
	}

	// ASCII with '@' (0x40) shown as the pound sign
	public char toChar(byte b) throws TalrorelException {
		// Only byte 0x40 is replaced; every other byte uses the base ASCII decoding.
		if (b == 0x40) 
			return (char) 0xa3;
		else
			return super.toChar(b);
	}

	// The pound sign goes back to the byte 0x40 it was decoded from
	public byte[] encode(String text) throws TalrorelException {
		return super.encode(text.replace((char) 0xa3, (char) 0x40));
	}
}
