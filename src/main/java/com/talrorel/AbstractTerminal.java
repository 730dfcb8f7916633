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

    /**
     * Read by connect for the host and port and handed to the conduit when it opens.
     */
    protected TalrorelProperties settings;

    protected Loggable log;

    protected Conduit conduit;

    /** One byte a cell, row after row. */
    protected byte[] screenBytes;

    /** The cursor as a cell index, row * columns + column. */
    protected int cursor;

    protected boolean dirty;

    /**
     * Bumped by every setCursor, even when the cursor lands on the cell it already held.
     */
    protected long cursorCounter;

    /**
     * Bumped only under this lock by updateScreen and reset to 0 on connect; waitForChange
     * compares it with seenCounter.
     */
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

    /** The screen counter when the caller last looked, see waitForChange. */
    private long seenCounter;

    private Thread receiver;

    /** Moves the cursor to the cell index, row * columns + column. */
    public void setCursor(int address) throws TalrorelException {
        cursor = address;
        cursorCounter++;
    }

    /**
     * Connects to the host named by the settings (the conduit class named by getConduitClassName,
     * loaded by name), prepares the model, then starts the receive loop.
     */
    public void connect() throws TalrorelException {
        Conduit newConduit;
        try {
            // Needs a public no-argument constructor; any failure here, a class that is not a
            // Conduit included, becomes a CONDUIT_ERROR.
            newConduit = (Conduit) Class.forName(getConduitClassName()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Cannot load " + getConduitClassName(), e);
        }
        // Opened before taking the lock, so a slow connect does not hold up callers waiting on
        // this terminal; the field is set only once the conduit is open.
        newConduit.open(settings, log);
        log.info("Connected to " + settings.get("talrorel.host", "") + ":" + settings.get("talrorel.port", "23"));
        // The new conduit, the zeroed counters and the fresh model appear together, so a waiter
        // never sees the new conduit with old counts.
        synchronized (this) {
            conduit = newConduit;
            screenCounter = 0;
            seenCounter = 0;
            initialize();
        }
        // The loop is bound to this conduit and ends once disconnect or a later connect replaces
        // the field.
        final Conduit loopConduit = newConduit;
        receiver = new Thread("Receive " + settings.get("talrorel.host", "")) {
            public void run() {
                receiveLoop(loopConduit);
            }
        };
        // A daemon thread, so an open session does not keep the JVM alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Waits for data outside the lock, then reads it with receiveUntil and counts the screen under
     * the terminal's lock, until the connection ends.
     */
    private void receiveLoop(Conduit loopConduit) {
        try {
            while (conduit == loopConduit) {
                // The wait is outside the lock, so waitForChange and key senders are not held up;
                // 200 ms bounds how long a replaced conduit goes unnoticed.
                if (!loopConduit.waitForData(200)) {
                    // No data and closed means the host is gone and its queue is drained.
                    if (loopConduit.isClosed()) {
                        throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Host closed the connection");
                    }
                    continue;
                }
                synchronized (this) {
                    // Checked again under the lock, since disconnect may have run during the wait.
                    if (conduit != loopConduit) {
                        break;
                    }
                    // Counted under the same lock, so no one sees the new screen (or the keyboard
                    // it unlocks) before its count.
                    if (receiveUntil(10, 10, null) > 0) {
                        updateScreen();
                    }
                }
            }
        } catch (TalrorelException e) {
            log.info("Receive ended: " + e.getMessage());
            synchronized (this) {
                // Only the loop of the current conduit records the error and disconnects; a loop
                // left over from an earlier connect does not end the new session.
                if (conduit == loopConduit) {
                    lost = e;
                    disconnect();
                }
            }
        }
    }

    /** The error that ended the connection, reported by checkConnection. */
    protected TalrorelException lost;

    /** Drops the connection. */
    public void disconnect() {
        Conduit old;
        synchronized (this) {
            old = conduit;
            conduit = null;
            // Wakes waitWhile, which stops as soon as the terminal is not connected.
            notifyAll();
        }
        if (old != null) {
            // Closed outside the lock, so a slow socket close does not block callers.
            old.close();
            log.info("Disconnected");
        }
    }

    public boolean isConnected() {
        return conduit != null;
    }

    /**
     * Prepares the screen model; called after the conduit is open, before data arrives, and on a
     * terminal reset. The common state: the cursor starts at the first cell.
     */
    protected void initialize() {
        cursor = 0;
    }

    protected void checkConnection() throws TalrorelException {
        // The error that ended the receive loop is reported in place of the plain "Not connected".
        if (!isConnected() && lost != null) {
            throw lost;
        }
        if (!isConnected()) {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Not connected");
        }
    }

    /** Counts a new screen and wakes those waiting for it. */
    protected void updateScreen() throws TalrorelException {
        synchronized (this) {
            screenCounter++;
            notifyAll();
        }
        dumpScreen("Screen " + screenCounter);
    }

    /**
     * Waits up to timeout milliseconds for the screen to change since the caller last looked (or
     * since the last key sent); true when it did.
     */
    public synchronized boolean waitForChange(int timeout) throws TalrorelException {
        // Returns at once when the screen already changed since the last look.
        waitWhile(() -> screenCounter == seenCounter, timeout);
        boolean changed = screenCounter != seenCounter;
        // Taken as seen even on timeout, so the next call waits for a newer screen.
        seenCounter = screenCounter;
        // Checked after marking, so a lost connection fails the call instead of returning false.
        checkConnection();
        return changed;
    }

    /** Takes the current screen as seen, so waitForChange waits for the next one. */
    protected synchronized void markScreenSeen() {
        seenCounter = screenCounter;
    }

    /** Waits up to timeout milliseconds for the keyboard to unlock; true when it is unlocked. */
    public synchronized boolean waitForUnlock(int timeout) throws TalrorelException {
        waitWhile(this::isLocked, timeout);
        return !isLocked();
    }

    /** Waits, holding this lock, while the condition holds and the host is connected. */
    private void waitWhile(java.util.function.BooleanSupplier condition, int timeout) {
        // A timeout of zero or less checks the condition once without waiting; wait releases this
        // lock, so the receive loop can count screens meanwhile.
        long end = System.currentTimeMillis() + timeout;
        while (condition.getAsBoolean() && isConnected()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Returns the alarms since the last call and starts counting again. */
    public synchronized long readAlarmCount() {
        long count = eventCounter;
        // Read and reset under one lock, so no alarm is counted twice or lost between them.
        eventCounter = 0;
        return count;
    }

    /** True once the host has sent a screen. */
    public boolean isScreenLoaded() {
        return true;
    }

    /** The screen as the user sees it, row after row. */
    protected char[] readScreenChars() throws TalrorelException {
        // A 24 x 80 screen gives 1920 chars, starting at index 0.
        return readChars(0, getRows() * getColumns());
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
