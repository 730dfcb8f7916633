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
        this(host, hostProperties(host, lu, port, charset));
    }

    private static TalrorelProperties hostProperties(String host, String lu, String port, String charset) {
        TalrorelProperties properties = new TalrorelProperties();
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
        this.connection = createConnection(properties, properties);
    }

    /** Creates the terminal of this session type. */
    abstract AbstractTerminal createConnection(TalrorelProperties settings, TalrorelProperties options)
            throws TalrorelException;

    /** Creates the window of this session type, or returns null. */
    protected abstract TerminalCallbacks createWindow() throws TalrorelException;

    /** True for the keys this session edits locally rather than sending. */
    boolean isValidKey(Key key) {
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

    /** Connects with the current properties and, when "window" is true, opens the window. */
    public void open() throws TalrorelException {
        connection.connect();
        open = true;
        if (properties.getBoolean("window", false)) {
            screenUi = createWindow();
        }
    }

    /** Drops the connection. */
    public void abort() {
        open = false;
        connection.disconnect();
    }

    public void checkOpen() throws TalrorelException {
        if (!open || !connection.isConnected()) {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Session " + name + " is not open");
        }
    }

    public void checkScreenLoaded() throws TalrorelException {
    }

    // TODO(3270 helper): readScreen, readScreenText, getScreenText, readCursorLocation,
    // getCursorRowCol, setCursorPosition, readAlarmCount, waitForChange, waitForUnlock,
    // writeString, typeText, writePosition, writeKey
}
