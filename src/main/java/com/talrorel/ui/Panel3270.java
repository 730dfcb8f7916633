/*
 * Turns key events into 3270 key writes, typed text or local panel actions, and supplies the cell
 * attributes the panel draws. createKeyboard fills keyMap when the panel is built: first fixed
 * default bindings, then a keymap setting that either loads an "extra.keymap" resource into the
 * same map or is handed to KeyMapLoader.verifySource with it. processKey finds the KeyAction for
 * the event's KeyStroke and either writes to the session or runs a mark or refresh action. It then
 * either updates the frame at once, or locks it and restarts its timer. processRightClick shows
 * position, field and screen CRC details, only in development mode on a connected frame.
 */
package com.talrorel.ui;

import com.talrorel.Field;
import com.talrorel.Key;
import com.talrorel.Location;
import com.talrorel.Emulator3270;
import com.talrorel.framework.Marker;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.Util;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Extends AbstractPanel to provide a panel to display a 3270 session.
 */

public class Panel3270 extends AbstractPanel implements Marker {
	
	/**
	 * Maps KeyStroke to KeyAction; a later put for the same stroke replaces the earlier binding,
	 * so the keymap setting applied at the end of createKeyboard comes after every default.
	 */
	private LinkedHashMap keyMap;
	
	protected Panel3270(AbstractSwing swing) throws TalrorelException {
	    
		super(swing);
		// createKeyboard reads getFrame() for settings and props, so it must run after
		// super(swing) has returned.
		createKeyboard();
	}

	@Override
 	protected void createKeyboard() throws TalrorelException {
		
		// A fresh map on every call, so calling createKeyboard again drops any bindings loaded
		// from a keymap before.
		keyMap = new LinkedHashMap();
        
        // Enter
        keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new KeyAction(Key.ENTER));
        // F1
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), new KeyAction(Key.PF1));
        // F2
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), new KeyAction(Key.PF2));
        // F3
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), new KeyAction(Key.PF3));
        // F4
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), new KeyAction(Key.PF4));
        // F5
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), new KeyAction(Key.PF5));
        // F6
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), new KeyAction(Key.PF6));
        // F7
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), new KeyAction(Key.PF7));
        // F8
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), new KeyAction(Key.PF8));
        // F9
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), new KeyAction(Key.PF9));
        // F10
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), new KeyAction(Key.PF10));
        // F11
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), new KeyAction(Key.PF11));
        // F12
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), new KeyAction(Key.PF12));
        // Shift - F1
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_MASK), new KeyAction(Key.PF13));
        // Shift - F2
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK), new KeyAction(Key.PF14));
        // Shift - F3
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), new KeyAction(Key.PF15));
        // Shift - F4
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.SHIFT_MASK), new KeyAction(Key.PF16));
        // Shift - F5
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_MASK), new KeyAction(Key.PF17));
        // Shift - F6
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.SHIFT_MASK), new KeyAction(Key.PF18));
        // Shift - F7
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_MASK), new KeyAction(Key.PF19));
        // Shift - F8
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.SHIFT_MASK), new KeyAction(Key.PF20));
        // Shift - F9
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_MASK), new KeyAction(Key.PF21));
        // Shift - F10
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK), new KeyAction(Key.PF22));
        // Shift - F11
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, InputEvent.SHIFT_MASK), new KeyAction(Key.PF23));
        // Shift - F12
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, InputEvent.SHIFT_MASK), new KeyAction(Key.PF24));
        // Control - F1
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK), new KeyAction(Key.PA1));
        // Control - F2
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_MASK), new KeyAction(Key.PA2));
        // Control - F3
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK), new KeyAction(Key.PA3));
		// Keys arrive as pressed events only, so the Ctrl bindings are pressed strokes: Ctrl+C,
		// Ctrl+A and Ctrl+Q.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), new KeyAction(Key.CLEAR));
		// Ctrl+C sends CLEAR to the host; there is no copy binding here.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), new KeyAction(Key.ATTN));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK), new KeyAction(Key.SYSREQ));
        // Shift - Enter
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), new KeyAction(Key.NEWLINE, false));
        // Home
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), new KeyAction(Key.HOME, KeyAction.BLINK_ACTION));
        // Insert
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), new KeyAction(Key.INSERT, KeyAction.BLINK_ACTION));
        // Delete
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new KeyAction(Key.DELETE, KeyAction.BLINK_ACTION));
        // Up
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new KeyAction(Key.UP_ARROW, KeyAction.BLINK_ACTION));
        // Down
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new KeyAction(Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
        // Left
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new KeyAction(Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
        // Right
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new KeyAction(Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
        // Shift - Up
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), new KeyAction(4, "Mark Up"));
        // Shift - Down
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), new KeyAction(5, "Mark Down"));
        // Shift - Left
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), new KeyAction(6, "Mark Left"));
        // Shift - Right
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), new KeyAction(7, "Mark Right"));
        // Back Space
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new KeyAction(Key.BACKSPACE, KeyAction.BLINK_ACTION));
        // Tab
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new KeyAction(Key.TAB, KeyAction.BLINK_ACTION));
        // Shift - Tab
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), new KeyAction(Key.BACK_TAB, KeyAction.BLINK_ACTION));
		// waitKey is forced to false, so processKey updates the frame right away instead of
		// locking it.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), new KeyAction(Key.CURSOR_SELECT, false));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), new KeyAction(Key.ERASE_EOF));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK), new KeyAction(Key.ERASE_INPUT));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), new KeyAction(Key.DUPLICATE));
		// response to an ESC
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new KeyAction(Key.RESET));
		// Text bindings get action 3, which processKey handles in its last branch: it writes the
		// whole text and records only its first character for the macro.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK), new KeyAction("\u001E", "Field Mark"));
		keyMap.put(KeyStroke.getKeyStroke("ctrl pressed BACK_QUOTE"), new KeyAction("\u00AC", "\u00AC"));
		keyMap.put(KeyStroke.getKeyStroke("ctrl pressed 4"), new KeyAction("\u00A2", "\u00A2"));
		keyMap.put(KeyStroke.getKeyStroke("ctrl pressed SLASH"), new KeyAction("\u00A6", "\u00A6"));
        
		// Ctrl+arrows repeat TAB, BACK_TAB and the newline keys; Ctrl+Down keeps Key.NEWLINE's own
		// waitKey, while Shift+Enter forces it to false.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), new KeyAction(Key.TAB, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), new KeyAction(Key.BACK_TAB, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), new KeyAction(Key.REVERSE_NEWLINE, KeyAction.BLINK_ACTION));
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), new KeyAction(Key.NEWLINE, KeyAction.BLINK_ACTION));
		
		// right-hand Control key (key location 3)
		if (getFrame().isBofa())
			keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, InputEvent.CTRL_MASK), new KeyAction(Key.NEWLINE, (long) KeyEvent.KEY_LOCATION_RIGHT));

		// Has no Key, so processKey clears and repaints the panel without writing anything to the
		// session.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), new KeyAction(KeyAction.REFRESH_ACTION, "Refresh"));
        
		// override the default keymap
		String keymap = Settings.getInstance(getFrame()).getWithDefault("talrorel.emulator.keymap", null);
		// The Settings value wins; the frame's props are read only when that value is empty.
		if (Util.isEmpty(keymap))
			keymap = getFrame().getProps().get("talrorel.emulator.keymap", null);
		
		// The ":extra:" value is matched without regard to case. The resource is looked up first
		// next to this class, then from the root of the class loader.
		if (":extra:".equalsIgnoreCase(keymap)) {
			InputStream is = getClass().getResourceAsStream("extra.keymap");
			if (is == null) {
				is = getClass().getClassLoader().getResourceAsStream("extra.keymap");
			}
			KeyMapLoader.loadKeyMap(is, keyMap);
		} else {
			// Every other value, null included, goes to verifySource together with the map built
			// above.
			KeyMapLoader.verifySource(keymap, keyMap);
		}
	}
	
	@Override
	protected short getFeature(int row, int col) throws TalrorelException {
		// The session must be an Emulator3270; toFeature narrows its int cell attribute to the
		// short the panel draws with.
		return toFeature(((Emulator3270)this.getSession()).getCellAttribute(row, col));
	}

	@Override
	protected LinkedHashMap getKeyMap() {
		return keyMap;
	}

	/*
	 * Display position and field information when right-clicked in development mode.
	 *
	 */
	@Override
	protected void processRightClick(int row, int col) {

		// The dialog appears only when the frame is both connected and in development mode.
		if (!getFrame().isConnected() || !getFrame().isDevelopment())
			return;

		long crc = 0;
		int offset = 0, i;
		Field field = null;

		// On a TalrorelException the dialog still shows row and column, with CRC 0 and no field
		// details.
		try {
			Emulator3270 sess = (Emulator3270)this.getSession();
			crc = sess.getCrc32();
			// Any TalrorelException from here to the end of the loop leaves field null, so only
			// row, column and the CRC read so far are shown.
			Location loc = sess.createLocation(row, col);
			Field[] fields = sess.readFields();
			// The first field whose getOffset(loc) is not negative is taken, and offset keeps the
			// position of the clicked cell inside it.
			for (i = 0; i < fields.length; i++)
				if ((offset = fields[i].getOffset(loc)) >= 0) {
					field = fields[i];
					break;
				}
		} catch (TalrorelException e) {
			// ignore
		}

		StringBuffer sb = new StringBuffer();

		synchronized (sb) {
			sb.append("Row: ").append(row);
			sb.append("\n");
			sb.append("Column: ").append(col);
			sb.append("\n");
			sb.append("\n");
	
			if (field != null) {
				// A field numbered 0 shows no details, only row, column and CRC.
				if (field.getFieldNumber() != 0) {
					sb.append("Field Number: ").append(field.getFieldNumber());
					sb.append("\n");
					sb.append("Field Offset: ").append(offset);
					sb.append("\n");
					// Counts the characters of the field value; the attribute cell is not
					// included.
					sb.append("Field Length (no attribute): ").append(field.getValue().length());
					sb.append("\n");
					sb.append("\n");
					sb.append("Intensified: ").append(field.isIntensified());
					sb.append("\n");
					sb.append("Modified: ").append(field.isModified());
					sb.append("\n");
					sb.append("Numeric: ").append(field.isNumeric());
					sb.append("\n");
					sb.append("Protected: ").append(field.isProtected());
					sb.append("\n");
					sb.append("Selectable: ").append(field.isSelectable());
					sb.append("\n");
					sb.append("Visible: ").append(field.isVisible());
					sb.append("\n");
					sb.append("\n");
				}
			}
	
			// Written in hex without leading zeros, so a CRC of 255 shows as 0xff.
			sb.append("Screen CRC: 0x").append(Long.toHexString(crc));
			sb.append("\n");
			sb.append("\n");
		}

		JOptionPane.showMessageDialog(this, sb.toString(), "Position Information", JOptionPane.INFORMATION_MESSAGE, getFrame().getIcon());
	}

	/**
	 * Key events are handled using this method.
	 * 
	 * @param event One of the events from the KeyListener interface.
	 */
	@Override
	public void processKey(KeyEvent event) {
		if (! getFrame().isConnected())
			return;
		boolean updateNow = false, noLock = false;
		// Lookup needs an exact match on key code and modifiers, so Ctrl+Shift+F1 finds none of
		// the F1 bindings.
		KeyAction keyAction = (KeyAction)keyMap.get(KeyStroke.getKeyStrokeForEvent(event));
		// A binding with a key location matches only that side of the keyboard. The right-Ctrl
		// NEWLINE binding (location 3) ignores left Ctrl (2), which then goes down the unmapped
		// path and does nothing.
		if (keyAction != null && keyAction.getKeyLocation() != 0 && keyAction.getKeyLocation() != event.getKeyLocation())
			keyAction = null;
		AbstractSwing frame = getFrame();
		try {
			if (keyAction == null) {
				// Shift is masked off so shifted characters are still typed. Any other modifier, a
				// lone modifier or lock key, or a key with no usable character sets noLock, and
				// then nothing is sent, updated or locked.
				final int modifiers = event.getModifiers() & ~KeyEvent.SHIFT_MASK;
				if (modifiers != 0 || event.getKeyCode() == KeyEvent.VK_SHIFT ||
						event.getKeyCode() == KeyEvent.VK_CAPS_LOCK ||
						event.getKeyCode() == KeyEvent.VK_NUM_LOCK ||
						event.getKeyCode() == KeyEvent.VK_SCROLL_LOCK ||
						event.getKeyCode() == KeyEvent.VK_CONTROL ||
						event.getKeyChar() == KeyEvent.CHAR_UNDEFINED ||
						Character.isIdentifierIgnorable(event.getKeyChar())) {
					noLock = true;
				} else {
					// The character is recorded for the macro before it is written, so the macro
					// holds it even if the write fails.
					frame.recordMacro(event, event.getKeyChar());
					this.getSession().writeString(String.valueOf(event.getKeyChar()));
					updateNow = true;
					this.setBlink(true);
				}
			} else if (keyAction.getKey() != null) {
				frame.recordMacro(event, keyAction.getKey());
				this.getSession().writeKey(keyAction.getKey());
				// A wait key leaves updateNow false, which sends control to the lock branch below.
				updateNow = ! keyAction.isWaitKey();
				if (keyAction.getAction() == KeyAction.BLINK_ACTION)
					this.setBlink(true);
			} else if (keyAction.getAction() == KeyAction.REFRESH_ACTION) {
				clearScreen();
				repaint();
				updateNow = true;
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
			} else {
				// Text actions with empty text write nothing but still update the frame and set
				// blink.
				if (! keyAction.getText().equals("")) {
					frame.recordMacro(event, keyAction.getText().charAt(0));
					this.getSession().writeString(keyAction.getText());
				}
				updateNow = true;
				this.setBlink(true);
			}
			// There are three outcomes: update now, lock the frame and restart its timer, or do
			// nothing when noLock is set.
			if (updateNow) {
				frame.update();
			} else if (! noLock) {
				frame.setLocked(true);
				frame.resetTime();
				frame.beginTime();
				if (keyAction != null)
					this.resetSelection();
			}
		} catch (TalrorelException e) {
			// After a failure the frame is still updated so the display follows the session; a
			// second failure is dropped and only the first goes to processException.
			try {
				frame.update();
			} catch (TalrorelException e1) {
				// ignore
			}
			processException(e);
		}
	}
}
