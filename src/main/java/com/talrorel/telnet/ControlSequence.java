/*
 * Holds one shared handler object for each terminal control sequence the emulator acts on, and
 * looks handlers up by name. The static block builds all 31 handlers once and stores each under
 * the string its toString returns, so that string is both its description and its lookup key. A
 * caller gets a handler through find and calls handle with the terminal and the current character.
 * Handlers read numeric parameters the terminal has buffered and act only through the terminal's
 * own methods. Skip, Number and Increment return false, since they only pass over a character or
 * gather parameters, and every other handler returns true.
 */
package com.talrorel.telnet;

import com.talrorel.util.TalrorelException;
import java.util.HashMap;

abstract class ControlSequence {
	
	// Handlers keyed by the sequence name each one reports from toString()
	private static HashMap handlers = new HashMap();
	static {
		Empty empty;
		handlers.put((empty = new Empty()).toString(), empty);
		NullChar nullChar;
		// NullChar reports null as its name, and HashMap accepts a null key, so find(null) returns
		// this handler.
		handlers.put((nullChar = new NullChar()).toString(), nullChar);
		Skip skip;
		handlers.put((skip = new Skip()).toString(), skip);
		Number number;
		handlers.put((number = new Number()).toString(), number);
		Increment increment;
		handlers.put((increment = new Increment()).toString(), increment);
		CursorHome cursorHome;
		handlers.put((cursorHome = new CursorHome()).toString(), cursorHome);
		AbsolutePosition absolutePosition;
		handlers.put((absolutePosition = new AbsolutePosition()).toString(), absolutePosition);
		CursorMove cursorMove;
		handlers.put((cursorMove = new CursorMove()).toString(), cursorMove);
		LineIndex lineIndex;
		handlers.put((lineIndex = new LineIndex()).toString(), lineIndex);
		CarriageReturn carriageReturn;
		handlers.put((carriageReturn = new CarriageReturn()).toString(), carriageReturn);
		LineFeed lineFeed;
		handlers.put((lineFeed = new LineFeed()).toString(), lineFeed);
		Backspace backspace;
		handlers.put((backspace = new Backspace()).toString(), backspace);
		ShiftInOut shiftInOut;
		handlers.put((shiftInOut = new ShiftInOut()).toString(), shiftInOut);
		Enquiry enquiry;
		handlers.put((enquiry = new Enquiry()).toString(), enquiry);		
		Bell bell;
		handlers.put((bell = new Bell()).toString(), bell);
		KeypadMode keypadMode;
		handlers.put((keypadMode = new KeypadMode()).toString(), keypadMode);
		GraphicRendition graphicRendition;
		handlers.put((graphicRendition = new GraphicRendition()).toString(), graphicRendition);
		LedStatus ledStatus;
		handlers.put((ledStatus = new LedStatus()).toString(), ledStatus);
		PrivateMode privateMode;
		handlers.put((privateMode = new PrivateMode()).toString(), privateMode);
		ResetTerminal resetTerminal;
		handlers.put((resetTerminal = new ResetTerminal()).toString(), resetTerminal);
		EraseDisplay eraseDisplay;
		handlers.put((eraseDisplay = new EraseDisplay()).toString(), eraseDisplay);
		EraseLine eraseLine;
		handlers.put((eraseLine = new EraseLine()).toString(), eraseLine);
		CharsetG0 charsetG0;
		handlers.put((charsetG0 = new CharsetG0()).toString(), charsetG0);
		CharsetG1 charsetG1;
		handlers.put((charsetG1 = new CharsetG1()).toString(), charsetG1);
		SaveRestoreCursor saveRestoreCursor;
		handlers.put((saveRestoreCursor = new SaveRestoreCursor()).toString(), saveRestoreCursor);
		DeviceStatus deviceStatus;
		handlers.put((deviceStatus = new DeviceStatus()).toString(), deviceStatus);
		ScrollRegion scrollRegion;
		handlers.put((scrollRegion = new ScrollRegion()).toString(), scrollRegion);
		TabSet tabSet;
		handlers.put((tabSet = new TabSet()).toString(), tabSet);
		TabClear tabClear;
		handlers.put((tabClear = new TabClear()).toString(), tabClear);
		HorizontalTab horizontalTab;
		handlers.put((horizontalTab = new HorizontalTab()).toString(), horizontalTab);
		Here here;
		handlers.put((here = new Here()).toString(), here);
	}
	
	/**
	 * The private constructor limits subclasses to the nested classes in this file, so the set of
	 * handlers is fixed to those registered above.
	 */
	private ControlSequence() {}
	
	/**
	 * Returns the registered handler for a name, or null when no handler uses that name, and
	 * calling handle on that null result throws NullPointerException. The cast is needed because
	 * the map is raw.
	 */
	static ControlSequence find(String name) {
		return (ControlSequence) handlers.get(name);
	}
	
	/**
	 * Each subclass returns its lookup key here, so changing a returned string changes the name
	 * find needs.
	 */
	public abstract String toString();
	/**
	 * c is the current input character. Handlers that serve several final characters switch on it,
	 * and the others ignore it.
	 */
	abstract boolean handle(VtTerminal terminal, char c) throws TalrorelException;
	
	private static final class Empty extends ControlSequence {
		private Empty() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			terminal.writeReceived(); return true;
		}
		public String toString() {
			return "";
		}
	}
	private static final class NullChar extends ControlSequence {
		private NullChar() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			return true;
		}
		public String toString() {
			return null;
		}
	}
	private static final class Skip extends ControlSequence {
		private Skip() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Leaves the terminal untouched and returns false, the same result as the
			// parameter-gathering handlers.
			return false;
		}
		public String toString() {
			return "SKIP";
		}
	}
	private static final class Number extends ControlSequence {
		private Number() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Adds the character to the parameter being collected, so digits arriving one at a
			// time build up a number that later handlers read with getBufferedInt.
			terminal.appendToBuffer(c);
			return false;
		}
		public String toString() {
			return "NUMBER";
		}
	}
	private static final class Increment extends ControlSequence {
		private Increment() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Moves parameter collection to the next slot, so digits after this call land in the
			// next index. Two digit runs separated by one Increment are read back as parameters 0
			// and 1.
			terminal.nextBuffer();
			return false;
		}
		public String toString() {
			return "INCREMENT";
		}
	}
	private static final class CursorHome extends ControlSequence {
		private CursorHome() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Parameter 0 is the row and 1 the column, both 1-based with default 1, shifted to the
			// 0-based setCursor(row, column). Parameters 5 and 10 give setCursor(4, 9), and no
			// parameters give setCursor(0, 0).
			terminal.setCursor(terminal.getBufferedInt(0, 1) - 1, terminal.getBufferedInt(1, 1) - 1);
			return true;
		}
		public String toString() {
			return "ESC[H|f";
		}
	}
	private static final class AbsolutePosition extends ControlSequence {
		private AbsolutePosition() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			switch (c) {
			case 'G':
				// 'G' keeps the current row (cursor index / columns) and takes the column from
				// parameter 0, default 1. 'd' keeps the column and takes the row. Both are
				// 1-based and shifted to 0-based, as in CursorHome.
				terminal.setCursor(terminal.getCursorIndex() / terminal.getColumns(), terminal.getBufferedInt(0, 1) - 1);
				break;
			case 'd':
				terminal.setCursor(terminal.getBufferedInt(0, 1) - 1, terminal.getCursorIndex() % terminal.getColumns());
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC[#G|d";
		}
	}
	private static final class CursorMove extends ControlSequence {
		private CursorMove() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// A and B change the row and C and D the column by parameter 0, default 1. For
			// parameter 3, A gives moveCursor(-3, 0, false) and C gives moveCursor(0, 3, false).
			// Any other character moves nothing.
			switch (c) {
			case 'A':
				terminal.moveCursor(-terminal.getBufferedInt(0, 1), 0, false);
				break;
			case 'B':
				terminal.moveCursor(terminal.getBufferedInt(0, 1), 0, false);
				break;
			case 'C':
				terminal.moveCursor(0, terminal.getBufferedInt(0, 1), false);
				break;
			case 'D':
				terminal.moveCursor(0, -terminal.getBufferedInt(0, 1), false);
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC[A|B|C|D";
		}
	}
	private static final class LineIndex extends ControlSequence {
		private LineIndex() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Each letter shares its branch with a single-byte code (0x84, 0x85, 0x8d), so both
			// forms act alike. 'D' goes one row down and 'M' one row up. 'E' goes one row down and
			// back by the current column, so at cursor 165 with 80 columns it calls moveCursor(1,
			// -5, true) and lands in column 0.
			switch (c) {
			case 'D':
			case (char) 0x84:
				terminal.moveCursor(1, 0, true);
				break;
			case 'E':
			case (char) 0x85:
				terminal.moveCursor(1, -(terminal.getCursorIndex() % terminal.getColumns()), true);
				break;
			case 'M':
			case (char) 0x8d:
				terminal.moveCursor(-1, 0, true);
				break;
			}
			return true;
		}
		public String toString() {
			return "ESCD|E|M";
		}
	}
	private static final class CarriageReturn extends ControlSequence {
		private CarriageReturn() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Keeps the row and sets column 0, so cursor 165 with 80 columns gives setCursor(2,
			// 0).
			terminal.setCursor(terminal.getCursorIndex() / terminal.getColumns(), 0);
			return true;
		}
		public String toString() {
			return "CR";
		}
	}
	private static final class LineFeed extends ControlSequence {
		private LineFeed() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// In newline mode the cursor moves one row down. Otherwise the column is advanced by a
			// full row width, e.g. 80 on an 80-column screen, and moveCursor is left to turn that
			// into a position.
			if (terminal.isNewlineMode())
				terminal.moveCursor(1, 0, true);
			else
				terminal.moveCursor(0, terminal.getColumns(), true);
			return true;
		}
		public String toString() {
			return "LF";
		}
	}
	private static final class Backspace extends ControlSequence {
		private Backspace() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Moves left only when the column is above 0, so at the start of a row backspace does
			// nothing and never reaches the previous row.
			if ((terminal.getCursorIndex() % terminal.getColumns()) > 0) 
				terminal.moveCursor(0, -1, false);
			return true;
		}
		public String toString() {
			return "BS";
		}
	}
	private static final class ShiftInOut extends ControlSequence {
		private ShiftInOut() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// 0x0e selects code page slot 1 and 0x0f slot 0. These are the slots CharsetG0 and
			// CharsetG1 fill through setCodepage.
			switch (c) {
			case (char) 0x0e:
				terminal.selectCodepageIndex(1);
				break;
			case (char) 0x0f:
				terminal.selectCodepageIndex(0);
				break;
			}
			return true;
		}
		public String toString() {
			return "SI|SO";
		}
	}
	private static final class Enquiry extends ControlSequence {
		private Enquiry() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Sends the answerback through the terminal without reading any buffered parameters.
			terminal.sendAnswerback(); return true;
		}
		public String toString() {
			return "ENQ";
		}
	}
	private static final class Bell extends ControlSequence {
		private Bell() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			terminal.ringBell();
			return true;
		}
		public String toString() {
			return "BEL";
		}
	}
	private static final class KeypadMode extends ControlSequence {
		private KeypadMode() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Only '>' selects the standard keypad, and '=' or any other character passes false.
			terminal.setStandardKeypad(c == '>');
			return true;
		}
		public String toString() {
			return "ESC=|>";
		}
	}
	private static final class GraphicRendition extends ControlSequence {
		private GraphicRendition() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Applies every buffered parameter in order, reading an empty one as 0. Parameters 1
			// and 31 give setGraphicMode(1) then setGraphicMode(31).
			for (int i = 0, last = terminal.getBufferIndex(); i <= last; i++) 
				terminal.setGraphicMode(terminal.getBufferedInt(i, 0));
			return true;
		}
		public String toString() {
			return "ESC[m";
		}
	}
	private static final class LedStatus extends ControlSequence {
		private LedStatus() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Walks every buffered parameter from 0 to getBufferIndex() inclusive. 0 turns all four
			// LEDs off, 1 to 4 turn on LED 0 to 3, and other values are ignored.
			for (int i = 0, last = terminal.getBufferIndex(); i <= last; i++) {
				int value;
				switch (value = terminal.getBufferedInt(i, 0)) {
				case 0:
					for (int j = 0; j < 4; j++) terminal.setLed(j, false);
					break;
				default:
					if (value <= 4) terminal.setLed(value - 1, true);
				}
			}
			return true;
		}
		public String toString() {
			return "ESC[q";
		}
	}
	private static final class PrivateMode extends ControlSequence {
		private PrivateMode() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Only parameter 0 is read, default 1, and unknown modes are ignored. For modes 6, 7
			// and 20 'h' turns the setting on. For mode 1 the sense is reversed, and 'l' turns
			// standard arrows on.
			switch (terminal.getBufferedInt(0, 1)) {
		    case 1:
		    	terminal.setStandardArrows(c == 'l');
		        break;
		    case 6:
		    	terminal.setOriginMode(c == 'h');
		        break;
		    case 7:
		        terminal.setAutoWrap(c == 'h');
		        break;
		    case 20:
		        terminal.setNewlineMode(c == 'h');
		        break;
			}
			return true;
		}
		public String toString() {
			return "ESC[?l|h";
		}
	}
	private static final class ResetTerminal extends ControlSequence {
		private ResetTerminal() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Ignores c, so every form listed in this handler's name gets the same full reset
			// through initialize.
			terminal.initialize();
			return true;
		}
		public String toString() {
			return "ESCc|[y";
		}
	}
	private static final class EraseDisplay extends ControlSequence {
		private EraseDisplay() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Size is the whole screen in cells, e.g. 80 x 24 = 1920. Mode 0 clears from the
			// cursor to that size, mode 1 from 0 through the cursor, mode 2 everything. Other
			// values clear nothing.
			int size = terminal.getColumns() * terminal.getRows();
			int cursor = terminal.getCursorIndex();
			switch (terminal.getBufferedInt(0, 0)) {
			case 0:
				terminal.clearScreenRange(cursor, size);
				break;
			case 1:
				terminal.clearScreenRange(0, cursor + 1);
				break;
			case 2:
				terminal.clearScreenRange(0, size);
				break;
			}
			// Graphic modes are reset after the switch, so this runs even when the mode matched no
			// case and nothing was cleared.
			terminal.resetGraphicModes(0);
			return true;
		}
		public String toString() {
			return "ESC[J";
		}
	}
	private static final class EraseLine extends ControlSequence {
		private EraseLine() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			int columns = terminal.getColumns();
			int cursor = terminal.getCursorIndex();
			int row = cursor / columns;
			// For cursor 165 with 80 columns the row is 2. Mode 0 clears 165 to 240, mode 1 clears
			// 160 through 165, and mode 2 clears 160 to 240.
			switch (terminal.getBufferedInt(0, 0)) {
			case 0:
				terminal.clearScreenRange(cursor, (row + 1) * columns);
				break;
			case 1:
				terminal.clearScreenRange(row * columns, cursor + 1);
				break;
			case 2:
				terminal.clearScreenRange(row * columns, (row + 1) * columns);
				break;
			}
			// As in EraseDisplay, graphic modes are reset whatever the mode value was.
			terminal.resetGraphicModes(0);
			return true;
		}
		public String toString() {
			return "ESC[K";
		}
	}
	private static final class CharsetG0 extends ControlSequence {
		private CharsetG0() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Fills code page slot 0: 'A' stores CHARSET_G1, 'B' CHARSET_G0 and '0' CHARSET_UTF8.
			// Any other character leaves the slot unchanged.
			switch (c) {
			case 'A':
				terminal.setCodepage(0, VtTerminal.CHARSET_G1);
				break;
			case 'B':
				terminal.setCodepage(0, VtTerminal.CHARSET_G0);
				break;
			case '0':
				terminal.setCodepage(0, VtTerminal.CHARSET_UTF8);
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC(A|B|0";
		}
	}
	private static final class CharsetG1 extends ControlSequence {
		private CharsetG1() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Same mapping as CharsetG0 but for slot 1, the slot ShiftInOut selects on 0x0e.
			switch (c) {
			case 'A':
				terminal.setCodepage(1, VtTerminal.CHARSET_G1);
				break;
			case 'B':
				terminal.setCodepage(1, VtTerminal.CHARSET_G0);
				break;
			case '0':
				terminal.setCodepage(1, VtTerminal.CHARSET_UTF8);
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC)A|B|0";
		}
	}
	private static final class SaveRestoreCursor extends ControlSequence {
		private SaveRestoreCursor() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// '7' and '8' pass true while 's' and 'u' pass false, so each save is paired with the
			// restore that uses the same flag.
			switch (c) {
			case '7':
				terminal.saveCursor(true);
				break;
			case '8':
				terminal.restoreCursor(true);
				break;
			case 'u':
				terminal.restoreCursor(false);
				break;
			case 's':
				terminal.saveCursor(false);
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC7|8|[s|u";
		}
	}
	private static final class DeviceStatus extends ControlSequence {
		private DeviceStatus() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Reads parameter 0 with default 0, so a sequence with no parameters sends device
			// attributes. 5 sends status, 6 sends the cursor position, and any other value sends
			// nothing.
			switch (terminal.getBufferedInt(0, 0)) {
			case 0:
				terminal.sendDeviceAttributes();
				break;
			case 5:
				terminal.sendDeviceStatus();
				break;
			case 6:
				terminal.sendCursorPosition();
				break;
			}
			return true;
		}
		public String toString() {
			return "ESCZ|[c|n";
		}
	}
	private static final class ScrollRegion extends ControlSequence {
		private ScrollRegion() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Top defaults to 1 and bottom to the last row. On a 24-row screen an omitted bottom
			// becomes 24. The bottom is read with default 0, since getBufferedInt raises a value
			// below its default to the default.
			int bottom = terminal.getBufferedInt(1, 0);
			// Unlike CursorHome, top and bottom are passed on 1-based without subtracting 1. A top
			// of 5 with no bottom gives setScrollRegion(5, 24) on 24 rows.
			terminal.setScrollRegion(terminal.getBufferedInt(0, 1), bottom == 0 ? terminal.getRows() : bottom);
			return true;
		}
		public String toString() {
			return "ESC[r";
		}
	}
	private static final class TabSet extends ControlSequence {
		private TabSet() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Marks a tab stop at the cursor's current position and takes no parameters.
			terminal.setTabStopHere(true);
			return true;
		}
		public String toString() {
			return "ESCH";
		}
	}
	private static final class TabClear extends ControlSequence {
		private TabClear() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// 0, the default, clears only the stop at the cursor, 3 clears every stop, and other
			// values are ignored.
			switch (terminal.getBufferedInt(0, 0)) {
			case 0:
				terminal.setTabStopHere(false);
				break;
			case 3:
				terminal.clearTabStops();
				break;
			}
			return true;
		}
		public String toString() {
			return "ESC[g";
		}
	}
	private static final class HorizontalTab extends ControlSequence {
		private HorizontalTab() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			terminal.advanceToNextTab();
			return true;
		}
		public String toString() {
			return "HT";
		}
	}
	private static final class Here extends ControlSequence {
		private Here() {}
		boolean handle(VtTerminal terminal, char c) throws TalrorelException {
			// Logs the text HERE= followed by the current character, e.g. HERE=x for 'x', and
			// changes nothing else.
			terminal.logInfo(new StringBuffer("HERE=").append(c).toString());
			return true;
		}
		public String toString() {
			return "HERE";
		}
	}
}
