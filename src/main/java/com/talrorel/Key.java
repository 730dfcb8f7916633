/*
 * Defines a fixed set of 75 keys, each with a code from 0 to 74, a display name and a flag for
 * keys the host answers. As the class initializes, each constant's constructor records itself in a
 * name map and a code-indexed label array. After that, find looks a key up by name and getName
 * looks a name up by code, with no further setup.
 */
package com.talrorel;

import java.util.HashMap;
import java.util.Map;

/**
 * A keyboard key of a terminal. The local editing keys of the 3270 session have the codes up to
 * SPECIAL_KEY; every other key goes to the terminal. The code is also the key's index.
 */
public class Key {

    /**
     * The constructor fills this map, so it must be declared before the constants. Static fields
     * initialize in textual order, and a later declaration would still be null when the first
     * constant is built.
     */
    private static final Map NAMES = new HashMap();

    /**
     * Indexed by code, and its size fixes COUNT. Every code used below must stay under 75, or the
     * constructor throws ArrayIndexOutOfBoundsException while the class loads.
     */
    private static final String[] LABELS = new String[75];

    /** Number of keys; every code is below it. */
    public static final int COUNT = LABELS.length;

    /**
     * Codes run from 0 to 74 without gaps or repeats, so every slot of LABELS receives a name and
     * getName never returns null for a code in range.
     */
    public static final Key UP_ARROW = new Key(0, "UP ARROW", false);
    public static final Key DOWN_ARROW = new Key(1, "DOWN ARROW", false);
    public static final Key LEFT_ARROW = new Key(2, "LEFT ARROW", false);
    public static final Key RIGHT_ARROW = new Key(3, "RIGHT ARROW", false);
    public static final Key BACKSPACE = new Key(4, "BACKSPACE", false);
    public static final Key HOME = new Key(5, "HOME", false);
    public static final Key NEWLINE = new Key(6, "NEWLINE", false);
    public static final Key DUPLICATE = new Key(7, "DUPLICATE", false);
    public static final Key REVERSE_NEWLINE = new Key(8, "REVERSE NEWLINE", false);
    public static final Key BACK_TAB = new Key(9, "BACK TAB", false);
    public static final Key INSERT = new Key(10, "INSERT", false);
    public static final Key DELETE = new Key(11, "DELETE", false);
    public static final Key ERASE_EOF = new Key(12, "ERASE EOF", false);
    public static final Key RESET = new Key(13, "RESET", false);
    /**
     * The true flag marks ENTER, the PF and PA keys, CLEAR, ATTN, SYSREQ, CURSOR SELECT and KEYPAD
     * ENTER. All the other keys, including TAB and ERASE INPUT above SPECIAL_KEY, pass false.
     */
    public static final Key ENTER = new Key(14, "ENTER", true);
    public static final Key PF1 = new Key(15, "PF1", true);
    public static final Key PF2 = new Key(16, "PF2", true);
    public static final Key PF3 = new Key(17, "PF3", true);
    public static final Key PF4 = new Key(18, "PF4", true);
    public static final Key PF5 = new Key(19, "PF5", true);
    public static final Key PF6 = new Key(20, "PF6", true);
    public static final Key PF7 = new Key(21, "PF7", true);
    public static final Key PF8 = new Key(22, "PF8", true);
    public static final Key PF9 = new Key(23, "PF9", true);
    public static final Key PF10 = new Key(24, "PF10", true);
    public static final Key PF11 = new Key(25, "PF11", true);
    public static final Key PF12 = new Key(26, "PF12", true);
    public static final Key PF13 = new Key(27, "PF13", true);
    public static final Key PF14 = new Key(28, "PF14", true);
    public static final Key PF15 = new Key(29, "PF15", true);
    public static final Key PF16 = new Key(30, "PF16", true);
    public static final Key PF17 = new Key(31, "PF17", true);
    public static final Key PF18 = new Key(32, "PF18", true);
    public static final Key PF19 = new Key(33, "PF19", true);
    public static final Key PF20 = new Key(34, "PF20", true);
    public static final Key PF21 = new Key(35, "PF21", true);
    public static final Key PF22 = new Key(36, "PF22", true);
    public static final Key PF23 = new Key(37, "PF23", true);
    public static final Key PF24 = new Key(38, "PF24", true);
    public static final Key PA1 = new Key(39, "PA1", true);
    public static final Key PA2 = new Key(40, "PA2", true);
    public static final Key PA3 = new Key(41, "PA3", true);
    public static final Key CLEAR = new Key(42, "CLEAR", true);
    public static final Key ATTN = new Key(43, "ATTN", true);
    public static final Key SYSREQ = new Key(44, "SYSREQ", true);
    public static final Key CURSOR_SELECT = new Key(45, "CURSOR SELECT", true);
    public static final Key TAB = new Key(46, "TAB", false);
    public static final Key ERASE_INPUT = new Key(47, "ERASE INPUT", false);
    public static final Key NONE = new Key(48, "NONE", false);
    public static final Key F1 = new Key(49, "F1", false);
    public static final Key F2 = new Key(50, "F2", false);
    public static final Key F3 = new Key(51, "F3", false);
    public static final Key F4 = new Key(52, "F4", false);
    public static final Key F5 = new Key(53, "F5", false);
    public static final Key F6 = new Key(54, "F6", false);
    public static final Key F7 = new Key(55, "F7", false);
    public static final Key F8 = new Key(56, "F8", false);
    public static final Key F9 = new Key(57, "F9", false);
    public static final Key F10 = new Key(58, "F10", false);
    public static final Key F11 = new Key(59, "F11", false);
    public static final Key F12 = new Key(60, "F12", false);
    public static final Key KEYPAD_0 = new Key(61, "KEYPAD 0", false);
    public static final Key KEYPAD_1 = new Key(62, "KEYPAD 1", false);
    public static final Key KEYPAD_2 = new Key(63, "KEYPAD 2", false);
    public static final Key KEYPAD_3 = new Key(64, "KEYPAD 3", false);
    public static final Key KEYPAD_4 = new Key(65, "KEYPAD 4", false);
    public static final Key KEYPAD_5 = new Key(66, "KEYPAD 5", false);
    public static final Key KEYPAD_6 = new Key(67, "KEYPAD 6", false);
    public static final Key KEYPAD_7 = new Key(68, "KEYPAD 7", false);
    public static final Key KEYPAD_8 = new Key(69, "KEYPAD 8", false);
    public static final Key KEYPAD_9 = new Key(70, "KEYPAD 9", false);
    public static final Key KEYPAD_MINUS = new Key(71, "KEYPAD MINUS", false);
    public static final Key KEYPAD_COMMA = new Key(72, "KEYPAD COMMA", false);
    public static final Key KEYPAD_PERIOD = new Key(73, "KEYPAD PERIOD", false);
    public static final Key KEYPAD_ENTER = new Key(74, "KEYPAD ENTER", true);

    /** The highest code of the local editing keys but one. */
    public static final int MAX_CHAR_KEY = ERASE_EOF.getCode();

    /** The local editing key above MAX_CHAR_KEY. */
    public static final int SPECIAL_KEY = RESET.getCode();

    private int code;

    private String name;

    private boolean waitKey;

    /**
     * A second key with the same name would replace the first in NAMES, and one with the same code
     * would overwrite its label.
     */
    private Key(int code, String name, boolean waitKey) {
        this.code = code;
        this.name = name;
        this.waitKey = waitKey;
        NAMES.put(name, this);
        LABELS[code] = name;
    }

    public int getCode() {
        return code;
    }

    /** True when the key goes to the host, which then answers before the next input. */
    public boolean isWaitKey() {
        return waitKey;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns the key of the given name (as toString gives it), or null when there is none.
     */
    public static Key find(String name) {
        // The name is normalized before the lookup. For example, " erase_eof " trims to
        // "erase_eof", becomes "erase eof" and uppercases to "ERASE EOF", which matches the
        // constant's name. A name that matches no key gives null from the map.
        return name == null ? null : (Key) NAMES.get(name.trim().replace('_', ' ').toUpperCase());
    }

    public static String getName(int code) {
        // A code below 0 or above 74 throws ArrayIndexOutOfBoundsException rather than returning
        // null.
        return LABELS[code];
    }
}
