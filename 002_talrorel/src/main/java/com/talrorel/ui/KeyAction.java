package com.talrorel.ui;

import com.talrorel.Key;

/**
 * An instance of this class can be used to map an host key to a
 * button key code.
 */
public class KeyAction {

    /**
     * Used to specify a blink action.
     */
    public static final int BLINK_ACTION = 1;

    /**
     * Used to specify a refresh action.
     */
    public static final int REFRESH_ACTION = 2;

	/**
	 * Action types: 0 for a plain key, BLINK_ACTION and REFRESH_ACTION for built-in actions, and 3
	 * for a named action.
	 */
	private String description;
	private Key key;

	private boolean waitKey;
	
	private int type;
	private String name;

	/**
	 * Constructs a key action using the specified key.
	 * The wait flag is taken from the key.
	 */
	public KeyAction(Key key) {
		super();
		this.key = key;
		// The key's text doubles as the description shown by toString.
		this.description = key.toString();
        this.waitKey = key.isWaitKey();
	}

	/**
	 * Constructs a key action using the specified key
	 * and whether to wait after the key is sent.
	 */
	public KeyAction(Key key, boolean waitKey) {
		this(key);
		// Set after this(key), so it overrides the key's own wait flag.
		this.waitKey = waitKey;
	}

	/**
	 * Constructs a key action using the specified key
	 * and action type.
	 */
	public KeyAction(Key key, int type) {
		this(key);
		this.type = type;
	}

	/**
	 * Constructs a key action with a reference to the
	 * type of built in action to perform.
	 */
	public KeyAction(int type, String description) {
		// No key is set here, so getKey returns null for built-in actions.
		super();
		this.type = type;
		this.description = description;
	}

	/**
	 * Constructs a key action for the named action.
	 */
	public KeyAction(String name, String description) {
		super();
		// Type 3 marks a named action; the other constructors never assign it.
		this.type = 3;
		this.name = name;
		this.description = description;
	}

	Key getKey() {
		return key;
	}
	
	int getType() {
		return type;
	}
	
	String getName() {
		return name;
	}
	
    boolean isWaitKey() {
        return waitKey;
    }
	
	public String toString() {
		return description;
	}
	
}
