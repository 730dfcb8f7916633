/*
 * Code page that passes the name "ASCII" to CodePage and adds nothing of its own.
 */
package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

public class AsciiCharset extends 
	CodePage {
	
	AsciiCharset() throws TalrorelException {
		super("ASCII");
	}
}
