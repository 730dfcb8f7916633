package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.VtSession;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.TalrorelException;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Extends AbstractPanel to provide a panel to display a VT session.
 */
public class VtTerminalPanel extends AbstractPanel {

	/**
	 * Null until createKeyboard runs from the constructor.
	 */
	private LinkedHashMap keyMap;

	/**
	 * Enter pressed on the numeric keypad; its stroke is the same as the main Enter's, so it is
	 * told apart by the key location.
	 */
	private final KeyAction keypadEnter = new KeyAction(Key.KEYPAD_ENTER, (long) KeyEvent.KEY_LOCATION_NUMPAD);

	/**
	 * keyMap stays null until super(swing) returns, because createKeyboard only runs after it.
	 */
	protected VtTerminalPanel(AbstractSwing swing) throws TalrorelException {

		super(swing);
		createKeyboard();
	}

	@Override
	protected void createKeyboard() throws TalrorelException {

		// A new map on each call. keySet iterates in put order, and a repeated stroke replaces its
		// action but keeps its first position.
		keyMap = new LinkedHashMap();

		// Enter
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new KeyAction(Key.ENTER));
		// F1 to F12
		int[] fkeys = { KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6,
				KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12 };
		Key[] functions = { Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6, Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12 };
		for (int i = 0; i < fkeys.length; i++)
			keyMap.put(KeyStroke.getKeyStroke(fkeys[i], 0), new KeyAction(functions[i]));
		// Arrows, also those of the keypad with Num Lock off
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new KeyAction(Key.UP_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new KeyAction(Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new KeyAction(Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new KeyAction(Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
		// The keypad arrows send the same keys as the main arrows, so both behave alike.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), new KeyAction(Key.UP_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), new KeyAction(Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), new KeyAction(Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), new KeyAction(Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
		// Shift with the arrows marks text for Copy, as in the 3270 panel
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), new KeyAction(4, "Mark Up"));
		// Codes 4 to 7 carry no Key. processKey dispatches them by number, so the numbers here and
		// its branches must change together.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), new KeyAction(5, "Mark Down"));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), new KeyAction(6, "Mark Left"));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), new KeyAction(7, "Mark Right"));
		// Back Space, Tab, Delete
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new KeyAction(Key.BACKSPACE, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new KeyAction(Key.TAB, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new KeyAction(Key.DELETE, KeyAction.BLINK_ACTION));
		// Keypad digits, minus, comma and period
		Key[] digits = { Key.KEYPAD_0, Key.KEYPAD_1, Key.KEYPAD_2, Key.KEYPAD_3, Key.KEYPAD_4, Key.KEYPAD_5,
				Key.KEYPAD_6, Key.KEYPAD_7, Key.KEYPAD_8, Key.KEYPAD_9 };
		// VK_NUMPAD0 + i needs VK_NUMPAD0 to VK_NUMPAD9 to be consecutive codes, and digits to
		// stay in 0 to 9 order.
		for (int i = 0; i < digits.length; i++)
			keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + i, 0), new KeyAction(digits[i]));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), new KeyAction(Key.KEYPAD_MINUS));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SEPARATOR, 0), new KeyAction(Key.KEYPAD_COMMA));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), new KeyAction(Key.KEYPAD_PERIOD));
	}

	/**
	 * The cell's attribute is in the telnet.ScreenBuffer layout, the int layout of CellGrid.
	 */
	@Override
	protected short getFeature(int row, int col) throws TalrorelException {
		// Throws ClassCastException if the session is not a VtSession.
		return toFeature(((VtSession) this.getSession()).getCellAttribute(row, col));
	}

	@Override
	protected LinkedHashMap getKeyMap() {
		return keyMap;
	}

	/**
	 * Displays the position when right-clicked in development mode.
	 */
	@Override
	protected void processRightClick(int row, int col) {
		// When disconnected or not in development mode, a right click does nothing.
		if (!getFrame().isConnected() || !getFrame().isDevelopment())
			return;
		JOptionPane.showMessageDialog(this, "Row: " + row + "\nColumn: " + col + "\n\n", "Position Information",
				JOptionPane.INFORMATION_MESSAGE, getFrame().getIcon());
	}

	/**
	 * Key events are handled using this method: mapped keys go to the session with writeKey,
	 * typed characters, control characters included, with writeString.
	 * 
	 * @param event One of the events from the KeyListener interface.
	 */
	@Override
	public void processKey(KeyEvent event) {
		if (! getFrame().isConnected())
			return;
		boolean updateNow = false, noLock = false;
		// The lookup matches modifiers too, so Shift+Up finds Mark Up and not UP_ARROW.
		KeyAction keyAction = (KeyAction)keyMap.get(KeyStroke.getKeyStrokeForEvent(event));
		// Both Enter keys give the same stroke, so the main ENTER action is swapped for
		// keypadEnter only when the key location is the keypad's.
		if (keyAction != null && keyAction.getKey() == Key.ENTER && event.getKeyLocation() == keypadEnter.getKeyLocation())
			keyAction = keypadEnter;
		AbstractSwing frame = getFrame();
		char c = event.getKeyChar();
		try {
			if (keyAction == null) {
				// Shift and Control do not block typing: Control with a letter types its control
				// character. Any other modifier, a lone modifier or lock key, or a key with no
				// character sends nothing. The control characters that are the sequences of Back
				// Space, Tab and Enter go as those keys.
				final int modifiers = event.getModifiers() & ~(KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK);
				// Characters 1 to 0x1F are control characters, e.g. Ctrl+C gives 3. Zero is left
				// out.
				boolean control = c != KeyEvent.CHAR_UNDEFINED && c > 0 && c < 0x20;
				// E.g. Alt+x has a modifier left over and sends nothing, and Ctrl+5 with no
				// control character sends nothing either.
				if (modifiers != 0 || c == KeyEvent.CHAR_UNDEFINED || c == 0 ||
						(!control && ((event.getModifiers() & KeyEvent.CTRL_MASK) != 0 || Character.isIdentifierIgnorable(c)))) {
					// noLock keeps the keyboard unlocked for a key that sent nothing.
					noLock = true;
				} else if (c == '\b' || c == '\t' || c == '\r') {
					Key key = c == '\b' ? Key.BACKSPACE : c == '\t' ? Key.TAB : Key.ENTER;
					frame.recordMacro(event, key);
					this.getSession().writeKey(key);
					updateNow = ! key.isWaitKey();
				} else {
					frame.recordMacro(event, c);
					this.getSession().writeString(String.valueOf(c));
					updateNow = true;
					this.setBlink(true);
				}
			} else if (keyAction.getKey() != null) {
				frame.recordMacro(event, keyAction.getKey());
				this.getSession().writeKey(keyAction.getKey());
				// Wait keys are drawn when the host replies. Other keys redraw now.
				updateNow = ! keyAction.isWaitKey();
				if (keyAction.getAction() == KeyAction.BLINK_ACTION)
					this.setBlink(true);
			} else if (keyAction.getAction() == 4) {
				markUp();
				updateNow = true;
			} else if (keyAction.getAction() == 5) {
				markDown();
				updateNow = true;
			} else if (keyAction.getAction() == 6) {
				markLeft();
				updateNow = true;
			} else if (keyAction.getAction() == 7) {
				markRight();
				updateNow = true;
			}
			// The remaining case is a wait key that was sent. It locks until the host replies, and
			// the lock is skipped when nothing was sent.
			if (updateNow) {
				frame.update();
			} else if (! noLock) {
				// The keyboard is locked and the wait for the host's reply is timed.
				frame.setLocked(true);
				frame.resetTime();
				frame.beginTime();
				this.resetSelection();
			}
		} catch (TalrorelException e) {
			// A host that closed while the key waited for its reply is reported here, so the poll
			// is stopped first, lest it show the same notice again behind this one.
			if (e.getError() == TalrorelException.CONDUIT_DISCONNECT_ERROR)
				stopUpdates();
			// Redraw before the notice so the screen is current. A failure here is dropped so that
			// e is the error reported.
			try {
				frame.update();
			} catch (TalrorelException ex) {
				// ignore
			}
			processException(e);
		}
	}
}
