package com.talrorel.util;

/**
 * Represents general Talrorel emulator-related exceptions.
 * <br /><br />
 */
public class TalrorelException extends Exception {

    private static final long serialVersionUID = 1414471460251513483L;

    /* exception constants */
    public static final int MISC_ERROR = 0;
    /**
     * Each code is the index of its prefix in ERROR_PREFIXES, so a new code needs its prefix added
     * at the same position.
     */
    public static final int CONDUIT_ERROR = 1;
    public static final int MODEL_ERROR = 2;
    public static final int SESSION_ERROR = 3;
    public static final int PROPERTY_NOT_FOUND_ERROR = 4;
    public static final int INVALID_PROPERTY_ERROR = 5;
    public static final int INVALID_SESSION_NAME_ERROR = 6;
    public static final int CODEPAGE_ERROR = 7;
    public static final int KEY_ERROR = 8;
    public static final int INVALID_POSITION_ERROR = 9;
    public static final int KEYBOARD_LOCKED_ERROR = 10;
    public static final int FIELD_NOT_FOUND_ERROR = 11;
    public static final int LABEL_NOT_FOUND_ERROR = 12;
    public static final int LOGOFF_ERROR = 13;
    public static final int PROPERTY_FILE_NOT_FOUND_ERROR = 14;
    public static final int CONDUIT_DISCONNECT_ERROR = 15;
    
    /* message prefixes */
    private static final String ERROR_PREFIXES[] = {
        "[MISC ERROR] ",
        "[CONDUIT ERROR] ",
        "[MODEL ERROR] ",
        "[SESSION ERROR] ",
        "[PROPERTY NOT FOUND ERROR] ",
        "[INVALID PROPERTY ERROR] ",
        "[INVALID SESSION NAME ERROR] ",
        "[CODEPAGE ERROR] ",
        "[KEY ERROR] ",
        "[INVALID POSITION ERROR] ",
        "[KEYBOARD LOCKED ERROR] ",
        "[FIELD NOT FOUND ERROR] ",
        "[LABEL NOT FOUND ERROR] ",
        "[LOGOFF ERROR] ",
        "[PROPERTY FILE NOT FOUND ERROR] ",
        "[CONDUIT DISCONNECT ERROR] ",
    };

    private int error;

    /**
     * Kept in its own field rather than passed to the superclass, so getCause() stays null and
     * callers read it through getException().
     */
    private Exception cause;

    /**
     * TalrorelException constructor with message.
     *
     * @param message the String error message
     */
    public TalrorelException(String message) {

        // Same result as using MISC_ERROR: the message gets the "[MISC ERROR] " prefix.
        super(ERROR_PREFIXES[MISC_ERROR] + message);
        this.error = MISC_ERROR;

    }

    /**
     * TalrorelException constructor with error and message.
     *
     * @param e the int error
     * @param message the String error message
     * @see #KEY_ERROR
     */
    public TalrorelException(int e, String message) {

        // The code indexes ERROR_PREFIXES, so it must lie in 0..15. Any other value throws
        // ArrayIndexOutOfBoundsException before the exception exists.
        super(ERROR_PREFIXES[e] + message);
        this.error = e;

    }

    /**
     * TalrorelException constructor with error, message, and exception.
     *
     * @param e the int error
     * @param message the String error message
     * @param cause the Exception
     * @see #KEY_ERROR
     */
    public TalrorelException(int e, String message, Exception cause) {

        // The prefix and code are set first, and the nested exception is attached afterwards.
        this(e, message);
        this.cause = cause;

    }

    /**
     * TalrorelException constructor with message and exception.
     *
     * @param message the String error message
     * @param cause the Exception
     * @see #MISC_ERROR
     */
    public TalrorelException(String message, Exception cause) {

        this(MISC_ERROR, message, cause);

    }

    /**
     * TalrorelException constructor with exception.
     *
     * @param cause the Exception
     * @see #MISC_ERROR
     */
    public TalrorelException(Exception cause) {

        // The cause's toString() becomes the message, giving for example "[MISC ERROR]
        // java.io.IOException: ...". A null cause throws NullPointerException here.
        this(cause.toString(), cause);

    }

    /**
     * Return the error number.
     *
     * @return the int error
     */
    public int getError() {

        return this.error;

    }

    /**
     * Return whether a nested exception is present.
     *
     * @return whether exception is present
     */
    public boolean hasException() {

        if (cause != null) {
            return true;
        }

        return false;

    }

    /**
     * Return nested exception.
     *
     * @return the Exception
     */
    public Exception getException() {

        return cause;

    }

}
