package com.talrorel.ui;

import com.talrorel.Key;

/**
 * Binds a keystroke to one of three things: a Key sent to the session, a numbered action with no
 * Key, or text to write. action 3 marks text, and Panel3270 uses 4 to 7 for marking.
 */
public final class KeyAction {
	
	// for key actions that are not defined by a Key, but by an action like blink
	public final static int BLINK_ACTION = 0x01;
	public final static int REFRESH_ACTION = 0x02;
	
	private Key key;
	
	private int action;
	
	private String text;
	
	private boolean waitKey;
	
	private String label;
	
	/**
	 * 0 matches any key location. Any other value must equal KeyEvent.getKeyLocation().
	 */
	private long keyLocation = 0;
		
	public KeyAction(Key key) {
		this.key = key;
		label = key.toString();
		waitKey = key.isWaitKey();
	}
	
	public KeyAction(Key key, long keyLocation) {
		this(key);
		this.keyLocation = keyLocation;
	}

	/**
	 * Overrides the wait flag taken from the Key.
	 */
	public KeyAction(Key key, boolean waitKey) {
		this(key);
		this.waitKey = waitKey;
	}
	
	public KeyAction(Key key, int action) {
		this(key);
		this.action = action;
	}

	// for an action that is not bound to a Key, such as a refresh
	public KeyAction(int action, String label) {
		// key and text stay null here.
		this.action = action;
		this.label = label;
	}

	// for text that is written to the session
	public KeyAction(String text, String label) {
		action = 3;
		this.text = text;
		this.label = label;
	}
	
	Key getKey() {
		return key;
	}
	
	int getAction() {
		return action;
	}	

	String getText() {
		return text;
	}
	
	boolean isWaitKey() {
		return waitKey;
	}
	
	long getKeyLocation() {
		return keyLocation;
	}

	@Override
	public String toString() {
		return label;
	}
}
