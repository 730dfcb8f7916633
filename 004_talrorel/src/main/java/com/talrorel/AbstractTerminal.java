package com.talrorel;

import com.talrorel.framework.GridLayout;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * The protocol and screen model behind a session: the settings, the log, the conduit to the host,
 * the screen bytes, the cursor and the counters. It runs the receive loop and calls the hooks its
 * terminal types override.
 */
public abstract class AbstractTerminal implements GridLayout {

    protected TalrorelProperties settings;

    protected Loggable log;

    protected Conduit conduit;

    /** One byte a cell, row after row. */
    protected byte[] screenBytes;

    /** The cursor as a cell index, row * columns + column. */
    protected int cursor;

    protected boolean dirty;

    protected long cursorCounter;

    protected long screenCounter;

    /** Alarms (BEL, WCC sound alarm) since the last read. */
    protected long eventCounter;

    protected boolean vt102;

    protected AbstractTerminal(TalrorelProperties settings, Loggable log) {
        this.settings = settings;
        this.log = log;
    }

    /** The class name of the conduit to load. */
    protected abstract String getConduitClassName();

    /** The screen size of the terminal model. */
    protected int rows = 24;

    protected int columns = 80;

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getMaxRows() {
        return getRows();
    }

    public int getMaxColumns() {
        return getColumns();
    }

    public int getCursorIndex() {
        return cursor;
    }

    /** Connects to the host named by the settings, then starts the receive loop. */
    public void connect() throws TalrorelException {
        throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "not done");
    }

    /** Drops the connection. */
    public void disconnect() {
    }

    public boolean isConnected() {
        return conduit != null;
    }

    /** Prepares the screen model; called after the conduit is open, before data arrives. */
    protected void initialize() {
    }

    protected void checkConnection() throws TalrorelException {
        if (!isConnected()) {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Not connected");
        }
    }

    /** Counts a new screen and wakes those waiting for it. */
    protected void updateScreen() throws TalrorelException {
    }

    protected void dumpScreen(String message) throws TalrorelException {
    }

    protected boolean isKeyAvailable(Key key) {
        return true;
    }

    protected boolean isKeySuppressed(Key key) throws TalrorelException {
        return false;
    }

    protected abstract void sendKey(Key key) throws TalrorelException;

    protected abstract int receiveUntil(int preTimeout, int postTimeout, String endOfText) throws TalrorelException;

    protected abstract char[] readChars(int offset, int length) throws TalrorelException;

    protected abstract void typeText(String text) throws TalrorelException;

    public abstract int readChar(int[] startEnd) throws TalrorelException;

    /** True while the keyboard is locked, waiting for the host. */
    public boolean isLocked() {
        return false;
    }
}
