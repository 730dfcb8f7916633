package com.talrorel;

import com.talrorel.ui.TerminalCallbacks;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * A session with one host: its name, properties and log, and the terminal that holds the
 * connection and the screen. Subclasses create the terminal and, when asked, the window.
 */
public abstract class Session {

    private String name;

    private TalrorelProperties properties;

    private Loggable loggable;

    /** The terminal, created by createConnection while this constructor runs. */
    protected AbstractTerminal connection;

    /** The window showing the session, when it has one. */
    protected TerminalCallbacks screenUi;

    protected boolean insertMode;

    private boolean open;

    /**
     * A session whose properties are the product defaults, then &lt;name&gt;.properties, then the
     * system properties.
     */
    public Session(String name) throws TalrorelException {
        this(name, new TalrorelProperties(name));
    }

    public Session(String host, String lu) throws TalrorelException {
        this(host, lu, null, null);
    }

    public Session(String host, String lu, int port) throws TalrorelException {
        this(host, lu, String.valueOf(port), null);
    }

    public Session(String host, String lu, String charset) throws TalrorelException {
        this(host, lu, null, charset);
    }

    public Session(String host, String lu, int port, String charset) throws TalrorelException {
        this(host, lu, String.valueOf(port), charset);
    }

    private Session(String host, String lu, String port, String charset) throws TalrorelException {
        // The host doubles as the session name, so it also names the logger.
        this(host, hostProperties(host, lu, port, charset));
    }

    private static TalrorelProperties hostProperties(String host, String lu, String port, String charset) {
        TalrorelProperties properties = new TalrorelProperties();
        // Null arguments leave their keys unset.
        properties.set("talrorel.host", host);
        if (lu != null) {
            properties.set("deviceName", lu);
        }
        if (port != null) {
            properties.set("talrorel.port", port);
        }
        if (charset != null) {
            properties.set("talrorel.charset", charset);
        }
        return properties;
    }

    private Session(String name, TalrorelProperties properties) throws TalrorelException {
        this.name = name;
        this.properties = properties;
        this.loggable = Logger.getLogger("com.talrorel." + name);
        // This runs inside the base constructor, before any subclass field initializers, so an
        // override must not rely on the subclass's own fields. The same properties object serves
        // as both settings and options.
        this.connection = createConnection(properties, properties);
        // The session logger is used only when the terminal has not set a log of its own.
        if (connection.log == null) {
            connection.log = loggable;
        }
    }

    /** Creates the terminal of this session type. */
    abstract AbstractTerminal createConnection(TalrorelProperties settings, TalrorelProperties options)
            throws TalrorelException;

    /** Creates the window of this session type, or returns null. */
    protected abstract TerminalCallbacks createWindow() throws TalrorelException;

    /** True for the keys this session edits locally rather than sending. */
    boolean isValidKey(Key key) {
        // No key is local by default, so handleKey below is reached only for keys a subclass
        // claims here.
        return false;
    }

    void handleKey(Key key) throws TalrorelException {
        throw new TalrorelException(TalrorelException.KEY_ERROR, "Unsupported key: " + key);
    }

    public String getName() {
        return name;
    }

    public TalrorelProperties getProperties() {
        return properties;
    }

    public Loggable getLoggable() {
        return loggable;
    }

    public int getRows() {
        return connection.getRows();
    }

    public int getColumns() {
        return connection.getColumns();
    }

    public boolean isInsertOn() {
        return insertMode;
    }

    /**
     * Connects with the current properties and, when "window" is true, opens the window in place
     * of the one an earlier open() made, which is closed before connecting.
     */
    public void open() throws TalrorelException {
        boolean window = properties.getBoolean("window", false);
        if (window) {
            // The old window is closed before connecting, and the new one is made only after
            // connect returns. If connect throws, the session is left without a window and open
            // keeps its previous value.
            closeWindow();
        }
        connection.connect();
        open = true;
        if (window) {
            screenUi = createWindow();
        }
    }

    /** Drops the connection and closes the window that open() made, if any. */
    public void abort() {
        // Cleared first, so checkOpen fails from here on, even while the disconnect is still
        // running.
        open = false;
        connection.disconnect();
        closeWindow();
    }

    /** Takes the window out of the session before closing it, so the window's own abort finds none. */
    private void closeWindow() {
        TerminalCallbacks window;
        synchronized (this) {
            window = screenUi;
            screenUi = null;
        }
        // The window is closed outside the lock, and only the caller that took it closes it.
        if (window != null) {
            window.close();
        }
    }

    /** Fails unless the session is open; a connection the host closed fails with its code (15). */
    public void checkOpen() throws TalrorelException {
        if (open && !connection.isConnected()) {
            connection.checkConnection();
        }
        if (!open || !connection.isConnected()) {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Session " + name + " is not open");
        }
    }

    public void checkScreenLoaded() throws TalrorelException {
        if (!connection.isScreenLoaded()) {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "No screen from the host yet");
        }
    }

    /** The screen, one string a row. */
    public String[] readScreen() throws TalrorelException {
        char[] text = readScreenText();
        int columns = getColumns();
        // Rows come from the text length: 1920 characters at 80 columns give 24 rows. Any
        // remainder shorter than a row is dropped.
        String[] screen = new String[text.length / columns];
        for (int row = 0; row < screen.length; row++) {
            screen[row] = new String(text, row * columns, columns);
        }
        return screen;
    }

    /** The screen as the user sees it, rows * columns characters. */
    public char[] readScreenText() throws TalrorelException {
        checkOpen();
        return connection.readScreenChars();
    }

    /** length characters of the screen from (row, col) on, wrapping past the last cell. */
    public String getScreenText(int row, int col, int length) throws TalrorelException {
        checkOpen();
        // Row-major index, as in Location.getPosition. Unlike setCursorPosition, no bounds check
        // is made here.
        return new String(connection.readChars(row * getColumns() + col, length));
    }

    public Location readCursorLocation() throws TalrorelException {
        // The terminal serves as the grid, so the location's position uses the terminal's column
        // count.
        return new Location(connection, getCursorRowCol());
    }

    /** The cursor as { row, column }, 0-based. */
    public int[] getCursorRowCol() throws TalrorelException {
        checkOpen();
        int cursor = connection.getCursorIndex();
        // Inverse of the row-major index: cursor 165 on 80 columns gives { 2, 5 }.
        return new int[] { cursor / getColumns(), cursor % getColumns() };
    }

    public void setCursorPosition(int row, int col) throws TalrorelException {
        checkOpen();
        if (row < 0 || row >= getRows() || col < 0 || col >= getColumns()) {
            throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Invalid position " + row + "," + col);
        }
        connection.setCursor(row * getColumns() + col);
    }

    /** The alarms since the last call. */
    public long readAlarmCount() throws TalrorelException {
        checkOpen();
        return connection.readAlarmCount();
    }

    /** Waits up to timeout milliseconds for a new screen; true when one came. */
    public boolean waitForChange(int timeout) throws TalrorelException {
        checkOpen();
        return connection.waitForChange(timeout);
    }

    /** Waits up to timeout milliseconds for the keyboard to unlock; true when it is unlocked. */
    public boolean waitForUnlock(int timeout) throws TalrorelException {
        checkOpen();
        return connection.waitForUnlock(timeout);
    }

    /** Types the text at the cursor; in insert mode through insertString. */
    public void writeString(String text) throws TalrorelException {
        checkOpen();
        if (insertMode) {
            insertString(text);
        } else {
            connection.typeText(text);
        }
    }

    /** Types the text at the cursor as keyed. */
    public void typeText(String text) throws TalrorelException {
        checkOpen();
        connection.typeText(text);
    }

    /** Moves the cursor to (row, col) and types the text there. */
    public void writePosition(int row, int col, String text) throws TalrorelException {
        setCursorPosition(row, col);
        writeString(text);
    }

    /** Local editing keys go to handleKey, all others to the terminal. */
    public void writeKey(Key key) throws TalrorelException {
        checkOpen();
        // Local keys come first. A key the terminal lacks fails, while a suppressed key is dropped
        // without error.
        if (isValidKey(key)) {
            handleKey(key);
        } else if (!connection.isKeyAvailable(key)) {
            throw new TalrorelException(TalrorelException.KEY_ERROR, "Key not available: " + key);
        } else if (!connection.isKeySuppressed(key)) {
            connection.sendKey(key);
        }
    }

    /** Types the text in insert mode. */
    void insertString(String text) throws TalrorelException {
        // Here insert mode types the same as overwrite.
        connection.typeText(text);
    }
}
