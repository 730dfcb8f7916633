package com.talrorel.ui;

import com.talrorel.Session;
import com.talrorel.TerminalHost;
import com.talrorel.util.ScreenData;
import com.talrorel.util.SessionException;
import com.talrorel.util.Settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * An abstract class that can be extended to create a terminal host specific
 * graphical user interface.
 **/
public abstract class AbstractSwing extends JFrame implements TerminalHost,
        ActionListener, ClipboardOwner, TerminalCallbacks {

    private final static Font menuFont = new Font("Dialog", Font.PLAIN, 14);

    protected final static Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);

    protected final static Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);

    protected final static int SLOW_SPEED = 2000;

    protected final static int MEDIUM_SPEED = 1000;

    protected final static int FAST_SPEED = 100;

    /**
     * The default port.
     **/
    protected final static String DEFAULT_PORT = "23";

    /**
     * The default Secure Socket Layer (SSL) port.
     **/
    protected final static String DEFAULT_SSL_PORT = "992";

    /**
     * The terminal callback interface for updating the user interface.
     **/
    public static TerminalCallbacks UI;

    //Used for synchronizing actions
    private final Object actionLock = new Object();

    final Object MUTEX2 = new Object();

    private JLabel connectedLabel, lockedLabel, insertLabel, pauseLabel, timeLabel,
            cursorLabel, sslLabel;

    private String productName;

    private String version;

    private long startTime;

    private boolean locked;

    private boolean interactive;

    private boolean paused;

    private boolean connected;

    private ImageIcon icon;

    private int speed;

    private TerminalPanel terminalPanel;

    private Session session;

    private boolean development;

    /**
     * Prints the details of a SessionException to System.err
     *
     * @param exception
     *            The SessionException to be printed
     */
    public static void printExceptions(SessionException exception) {
        exception.printStackTrace();
        if (exception.hasNestedException()) {
            // The nested exception is printed after the outer one.
            exception.getNestedException().printStackTrace();
        }
    }

    /**
     * Displays a notification dialog.
     *
     * @param swingFrame
     *            The frame from which this method is called
     * @param messageType
     *            The notification type: <code>0</code> shows the dialog in the
     *            calling thread, any other value shows it in a background thread
     * @param title
     *            Title of the dialog
     * @param message
     *            Message of the dialog
     **/
    public static void notify(final AbstractSwing swingFrame, int messageType, final String title, final String message) {
        //Add punctuation if needed
        final String msg;
        // "Failed" becomes "Failed." and an empty message becomes ".". A null message throws
        // NullPointerException.
        if (!message.endsWith(".") && !message.endsWith("\n")) {
            msg = message + ".";
        } else {
            msg = message;
        }

        //Display dialog
        swingFrame.beep(1);
        // Type 0 blocks the caller until the dialog is dismissed. Any other type returns at once
        // and shows the dialog from a new thread.
        switch (messageType) {
            case 0:
                JOptionPane.showMessageDialog(swingFrame, msg, title, JOptionPane.ERROR_MESSAGE);
                break;
            default:
                Runnable runnable = new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(swingFrame, msg, title, JOptionPane.ERROR_MESSAGE);
                    }
                };
                new Thread(runnable).start();
                break;
        }
    }

    /**
     * This method must be overriden by subclasses and must return a host type
     * specific implementation of <code>Session</code>.
     *
     * @param name
     *            The name of the session profile to be retrieved.
     * @exception SessionException
     *                Thrown if a session cannot be created.
     **/
    protected abstract Session createSession(String name) throws SessionException;

    /**
     * This method must be overriden by subclasses and must return a host type
     * specific implementation of <code>TerminalPanel</code>.
     *
     * @exception SessionException
     *                Thrown if a panel cannot be created.
     **/
    protected abstract TerminalPanel createPanel() throws SessionException;

    /**
     * Constructor that accepts no arguments, for use by the development phase of
     * subclasses.
     **/
    protected AbstractSwing() {

    }

    /**
     * Constructor that accepts the name of a session profile, for use by
     * subclasses.
     *
     * @param name
     *            The name of the session profile to be retrieved.
     *
     * @exception SessionException
     *                Thrown if a session cannot be created.
     **/
    protected AbstractSwing(String name) throws SessionException {
        interactive = true;
        openSession(name);
    }

    /**
     * Constructor that accepts a session, for use by subclasses.
     *
     * @param session
     *            The session.
     *
     * @exception SessionException
     *                Thrown if a panel cannot be created.
     **/
    protected AbstractSwing(Session session) throws SessionException {
        // A frame built from a ready session is never interactive. Menus and buttons are disabled,
        // the window close is not intercepted, printing does nothing, speed stays 0 and UI is not
        // set.
        this.session = session;
        development = true;
        init();
        setConnected(true);
    }

    /**
     * Constructor that accepts either no arguments or the name of a session
     * profile, for use by subclasses during the development phase.
     *
     * @param frame
     *            A <code>string</code> containing the name of a session
     *            profile, or the subclass itself.
     *
     * @exception SessionException
     *                Thrown if a session cannot be created.
     **/
    protected AbstractSwing(Object frame) throws SessionException {
        String s = this.getClass().toString();
        String p;

        // Passing the subclass's Class object makes both strings read "class pkg.Name". The
        // session profile name is then derived from the simple class name and development mode is
        // set. Any other argument is taken as a profile name in lower case. A null frame throws
        // NullPointerException.
        if (s.equals(frame.toString())) {
            char[] cArray = s.substring(s.lastIndexOf(".") + 1).toCharArray();
            cArray[0] = Character.toLowerCase(cArray[0]);
            // For example, "class demo.SwingVt" yields "swingVT", and "class demo.Tn" yields "tn".
            if (s.endsWith("Vt")) {
                cArray[cArray.length - 1] = Character.toUpperCase(cArray[cArray.length - 1]);
            }
            p = new String(cArray);
            development = true;
        } else {
            p = frame.toString().toLowerCase();
            development = false;
        }
        openSession(p);
    }

    private void openSession(String name) throws SessionException {
        session = createSession(name);
        interactive = true;
        // UI points to the frame most recently opened by profile name. The Session constructor
        // leaves it unchanged.
        UI = this;
        speed = FAST_SPEED;
        init();
    }

    /**
     * Disconnects the session.
     **/
    protected void disconnect() {
        setConnected(false);
        setPaused(false);
        checkLocked();
        sslLabel.setText("");
        terminalPanel.stopUpdates();
        session.close();
        checkInsert();
        // Clearing then restarting the timer blanks the time field and makes the next endTime
        // measure from the disconnect.
        resetTime();
        beginTime();
        cursorLabel.setText("");
        terminalPanel.reset();
    }

    /**
     * Returns the current terminal emulation speed.
     *
     * @return One of <code>SLOW_SPEED</code>, <code>MEDIUM_SPEED</code> or
     *         <code>FAST_SPEED</code>.
     **/
    protected int getSpeed() {
        return speed;
    }

    /**
     * Returns the logo icon used on this <code>JFrame</code>
     *
     * @return The logo icon
     **/
    protected ImageIcon getIcon() {
        return icon;
    }

    /**
     * Returns the <code>Session</code>.
     *
     * @return The current <code>Session</code>.
     **/
    protected Session getSession() {
        return session;
    }

    /**
     * Returns the <code>TerminalPanel</code>.
     *
     * @return The current <code>TerminalPanel</code>.
     **/
    protected TerminalPanel getPanel() {
        return terminalPanel;
    }

    /**
     * Returns the product name plus host type, with no version
     * information.
     *
     * @return The product name.
     **/
    protected String getProductName() {
        return new StringBuffer("Acme ").append(productName).toString();
    }

    /**
     * Returns the <code>JComponent</code> that displays the paused status.
     *
     * @return The <code>JComponent</code> that displays the paused status.
     **/
    protected JComponent getPauseComponent() {
        return pauseLabel;
    }

    /**
     * Returns the <code>JComponent</code> that can display the amount of time
     * required for the host to respond to a remote command.
     *
     * @return The <code>JComponent</code> that can display the amount of time
     *         required for the host to respond to a remote command.
     *
     * @see #beginTime()
     * @see #endTime()
     * @see #resetTime()
     **/
    protected JComponent getTimeComponent() {
        return timeLabel;
    }

    /**
     * Returns the <code>JComponent</code> that can display the cursor row and
     * column position on the remote host,
     *
     * @return The <code>JComponent</code> that can display the cursor row and
     *         column position on the remote host,
     *
     * @see #setCursor(int,int)
     **/
    protected JComponent getCursorComponent() {
        return cursorLabel;
    }

    /**
     * Returns the <code>JComponent</code> that can display the Secure
     * Socket Layer (SSL) encryption status.
     *
     * @return The <code>JComponent</code> that can display the SSL status.
     **/
    protected JComponent getSslComponent() {
        return sslLabel;
    }

    /**
     * Indicates whether the user interface is interactive.
     *
     * @return <code>true</code> if the user interface is interactive;
     *         <code>false</code> otherwise.
     **/
    boolean isInteractive() {
        return interactive;
    }

    /**
     * Indicates whether a remote connection has been established.
     *
     * @return <code>true</code> if a remote connection is currently
     *         established; <code>false</code> otherwise.
     **/
    boolean isConnected() {
        return connected;
    }

    /**
     * Indicates whether the remote host is locked (the terminal keybaoard is
     * locked and will not respond to user inputs).
     *
     * @return <code>true</code> if the remote host is locked; <code>false
     *     </code>
     *         otherwise.
     **/
    boolean isLocked() {
        return locked;
    }

    /**
     * Indicates whether the <code>TerminalPanel</code> updates are paused.
     *
     * @return <code>true</code> if the updates are paused; <code>false</code>
     *         otherwise.
     **/
    boolean isPaused() {
        return paused;
    }

    /**
     * Indicates whether development mode is active.
     *
     * @return <code>true</code> if development mode is active; <code>false
     *     </code>
     *         otherwise.
     **/
    boolean isDevelopment() {
        return development;
    }

    /**
     * Sounds the system alarm the specified number of times.
     *
     * @param count
     *            The number of alarms.
     **/
    void beep(final int count) {
        // Beeps run on their own thread so the caller is not held. A count of zero or less does
        // nothing.
        if (count > 0) {
            Runnable runnable = new Runnable() {
                public void run() {
                    for (int i = 0; i < count; i++) {
                        getToolkit().beep();
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Sets whether the remote host is locked.
     *
     * @param locked
     *            <code>true</code> if the remote host is locked; <code>false
     *     </code>
     *            otherwise.
     **/
    public void setLocked(boolean locked) {
        this.locked = locked;
        lockedLabel.setText(locked ? " Locked" : "");
        lockedLabel.repaint();
    }

    /**
     * Displays a notification dialog.
     *
     * @param messageType
     *            The notification type: <code>0</code> shows the dialog in the
     *            calling thread, any other value shows it in a background thread
     * @param title
     *            Title of the dialog
     * @param message
     *            Message of the dialog
     **/
    public void notify(int messageType, String title, String message) {
        notify(this, messageType, title, message);
    }

    /*
    * Checks whether the remote host is locked (the terminal keybaoard is
    * locked and will not respond to user inputs).
     */
    void checkLocked() {
        try {
            // Any failure of the lock check is shown as unlocked rather than being thrown to the
            // caller.
            setLocked(!session.waitForUnlock(0));
        } catch (SessionException ex) {
            setLocked(false);
        }
    }

    /*
    * Updates the insert mode indicator.
     */
    void checkInsert() {
        insertLabel.setText(session.isInsertMode() ? " Insert" : "");
        insertLabel.repaint();
    }

    /*
    * Sets whether the remote host is connected.
     */
    void setConnected(boolean connected) {
        connectedLabel.setText(connected ? " Connected" : " Disconnected");
        connectedLabel.repaint();
        this.connected = connected;
    }

    /*
    * Sets whether the screen updates are paused.
     */
    private void setPaused(boolean paused) {
        // The pause state changes only while the pause label is enabled. Otherwise paused stays
        // false and Pause commands have no effect.
        if (pauseLabel.isEnabled()) {
            this.paused = paused;
            pauseLabel.setText(paused ? " Paused" : "");
            pauseLabel.repaint();
        }
    }

    /**
     * Shows the length of time since <code>beginTime()</code> was called, in
     * milliseconds, in the time component.
     **/
    public void endTime() {
        if (timeLabel.isEnabled()) {
            StringBuffer sb = new StringBuffer(16);
            // For example, a start of 1000 and a current time of 1250 show " 250 ms". While the
            // label is disabled, beginTime never records a start, so nothing is shown either way.
            sb.append(" ").append(new Date().getTime() - startTime).append(" ms");
            timeLabel.setText(sb.toString());
            timeLabel.repaint();
        }
    }

    /**
     * Records the current time and uses this <code>endTime()</code> to
     * determine the length of the response.
     *
     * @see #endTime()
     **/
    public void beginTime() {
        if (timeLabel.isEnabled()) {
            startTime = new Date().getTime();
        }
    }

    /**
     * Resets the time field to empty.
     **/
    public void resetTime() {
        if (timeLabel.isEnabled()) {
            timeLabel.setText("");
            timeLabel.repaint();
        }
    }

    /**
     * Displays the location of the current cursor row and column, as reported
     * by the remote host, in the current <code>TerminalPanel</code>.
     *
     * @param row
     *            The row.
     * @param col
     *            The column.
     **/
    public void setCursor(int row, int col) {
        if (cursorLabel.isEnabled()) {
            StringBuffer sb = new StringBuffer(16);
            // For example, row 5 and column 12 show " 5,12".
            sb.append(" ").append(row).append(",").append(col);
            cursorLabel.setText(sb.toString());
            cursorLabel.repaint();
        }
    }

    /**
     * Used by developers to connect to the remote host as a background thread.
     *
     * @return <code>true</code> if the connection call succeeded;
     *         <code>false</code> otherwise.
     **/
    protected abstract boolean connect();

    /**
     * Creates and returns a new <code>JMenu</code> instance with attributes
     * needed by this <code>JFrame</code>
     *
     * @param name
     *            <code>String</code>.
     * @param mnemonic
     *            <code>int</code>.
     *
     * @return A new <code>JMenu</code> instance with attributes needed by this
     *         <code>JFrame</code>
     * @see #createMenuItem(String,int)
     * @see #createButton(Class,String,String,String)
     **/
    protected JMenu createMenu(String name, int mnemonic) {
        JMenu menu = new JMenu(name);
        menu.setMnemonic(mnemonic);
        menu.setFont(menuFont);
        // Controls are enabled only for interactive frames. interactive must be set before init
        // builds the menus.
        menu.setEnabled(interactive);
        return menu;
    }

    /**
     * Creates and returns a new <code>JMenuItem</code> instance with
     * attributes needed by this <code>JFrame</code>
     *
     * @param name
     *            <code>String</code>.
     * @param mnemonic
     *            <code>int</code>.
     *
     * @return A new <code>JMenuItem</code> instance with attributes needed by
     *         this <code>JFrame</code>
     *
     * @see #createMenu(String,int)
     * @see #createButton(Class,String,String,String)
     **/
    protected JMenuItem createMenuItem(String name, int mnemonic) {
        JMenuItem menuItem = new JMenuItem(name, mnemonic);
        // Every item also gets Alt plus its mnemonic as an accelerator, so mnemonics must differ
        // across all menus.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, InputEvent.ALT_MASK));
        menuItem.addActionListener(this);
        menuItem.setFont(menuFont);
        menuItem.setEnabled(interactive);
        return menuItem;
    }

    /**
     * Creates and returns a new <code>JButton</code> instance with attributes
     * needed by this <code>JFrame</code>
     *
     * @param c
     *            <code>Class</code>.
     * @param image
     *            <code>String</code>.
     * @param key
     *            <code>String</code>.
     * @param text
     *            <code>String</code>.
     *
     * @return A new <code>JButton</code> instance with attributes needed by
     *         this <code>JFrame</code>
     *
     * @see #createMenu(String,int)
     * @see #createMenuItem(String,int)
     **/
    protected JButton createButton(Class c, String image, String key, String text) {
        JButton button = new JButton(new ImageIcon(c.getResource(image)));
        button.setMaximumSize(new Dimension(24, 24));
        button.setPreferredSize(new Dimension(24, 24));
        button.setActionCommand(key);
        button.setToolTipText(text);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(this);
        button.setEnabled(interactive);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Creates and returns a new non-editable <code>JLabel</code> instance with
     * attributes needed by this <code>JFrame</code>.
     *
     * @param text
     *            The label text
     *
     * @return A new non-editable <code>JLabel</code> instance with
     *         attributes needed by this <code>JFrame</code>.
     **/
    protected JLabel createLabelComponent(String text) {
        JLabel label = new JLabel(text);
        label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        label.setForeground(Color.black);
        label.setFont(CONTROL_FONT);
        return label;
    }

    /**
     * Creates and returns a new empty component needed by this
     * <code>JFrame</code>.
     *
     * @return A new empty component needed by this <code>JFrame</code>.
     **/
    protected JComponent createEmptyComponent() {
        return createLabelComponent("");
    }

    /**
     * Used by subclasses to register terminal host menus with the user
     * interface.
     *
     * @param menu
     *            <code>JMenu</code>.
     *
     * @return The next registration <code>JMenu</code>, or <code>null</code>
     *         if no more menus are registered.
     **/
    protected abstract JMenu addMenu(JMenu menu);

    /**
     * Used by subclasses to register menu items with the user interface.
     *
     * @param menuItem
     *            <code>JMenuItem</code>.
     *
     * @return The next registration <code>JMenuItem</code>, or
     *         <code>null</code> if no more menu items are registered.
     **/
    protected abstract JMenuItem addMenuItem(JMenuItem menuItem);

    /**
     * Used by subclasses to register buttons with the user interface.
     *
     * @param button
     *            <code>JButton</code>.
     *
     * @return The next registration <code>JButton</code>, or <code>null</code>
     *         if no more buttons are registered.
     **/
    protected abstract JButton addButton(JButton button);

    /**
     * Used by subclasses to register user interface components with the trailing
     * edge of the status bar.
     *
     * @param offsetFromEnd
     *            The position counted back from the trailing edge of the
     *            status bar, from <code>2</code> down to <code>0</code> for
     *            the last component.
     *
     * @return The user interface component <code>JComponent</code> to add
     *         to the status bar.
     **/
    protected abstract JComponent addUserComponent(int offsetFromEnd);

    /**
     * Initializes the frame.
     **/
    protected void init() throws SessionException {
        //Initialze fields
        paused = false;
        // The session must be set before init. The settings supply the product name and version
        // used in the title and the About dialog.
        Settings s = session.getSettings();
        productName = s.getProperty("talrorel.product");
        version = s.getProperty("talrorel.version");

        //Set font default for all option panes
        UIManager.put("OptionPane.font", CONTROL_FONT);

        //Set the title
        setTitle(new StringBuffer(getProductName()).append(" - ").append(
                session.getName()).toString());

        //Set background colors
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        // These defaults change the look and feel globally and affect scroll bars created
        // afterward in every window.
        defaults.put("ScrollBar.background", SystemColor.controlHighlight);
        defaults.put("ScrollBar.foreground", SystemColor.control);
        defaults.put("ScrollBar.track", SystemColor.controlHighlight);
        defaults.put("ScrollBar.trackHighlight", SystemColor.controlDkShadow);
        defaults.put("ScrollBar.thumb", SystemColor.control);
        defaults.put("ScrollBar.thumbHighlight", SystemColor.controlHighlight);
        defaults.put("ScrollBar.thumbDarkShadow", SystemColor.controlDkShadow);
        defaults.put("ScrollBar.thumbLightShadow", SystemColor.controlShadow);

        //Display logo image in corner
        icon = new ImageIcon(AbstractSwing.class.getResource("images/talrorel_icon.jpg"));
        setIconImage(getIcon().getImage());

        //Initialize menu bar
        JMenuBar menuBar = new JMenuBar();

        //Add File menu
        JMenu menu = createMenu("File", KeyEvent.VK_F);
        menu.add(createMenuItem("Open Session...", KeyEvent.VK_O));
        JMenuItem item = createMenuItem("Close Session", KeyEvent.VK_L);
        // Registration chain: each returned item is added right after the one passed in, until the
        // subclass returns null. Subclass items therefore follow "Close Session". The same
        // addMenuItem serves the File, Edit and Help chains, so the subclass must tell them apart
        // by the item it receives.
        while (item != null) {
            menu.add(item);
            item = addMenuItem(item);
        }
        menu.add(createMenuItem("Print", KeyEvent.VK_P));
        menu.addSeparator();
        menu.add(createMenuItem("Exit", KeyEvent.VK_X));
        menuBar.add(menu);

        //Add Edit menu
        menu = createMenu("Edit", KeyEvent.VK_E);
        menu.add(createMenuItem("Copy", KeyEvent.VK_C));
        item = createMenuItem("Paste", KeyEvent.VK_V);
        while (item != null) {
            menu.add(item);
            item = addMenuItem(item);
        }
        // The Edit menu is passed as the first argument, so subclass menus appear between Edit and
        // Help in the returned order.
        while (menu != null) {
            menuBar.add(menu);
            menu = addMenu(menu);
        }

        //Add Help menu
        menu = createMenu("Help", java.awt.event.KeyEvent.VK_H);
        item = createMenuItem("Keyboard Mapping...", KeyEvent.VK_K);
        while (item != null) {
            menu.add(item);
            item = addMenuItem(item);
        }
        menu.addSeparator();
        menu.add(createMenuItem(new StringBuffer("About ").append(getProductName()).append("...").toString(),
                java.awt.event.KeyEvent.VK_A));
        menuBar.add(menu);
        setJMenuBar(menuBar);

        //Initialize status bar
        JPanel statusBar = new JPanel();
        statusBar.setLayout(new GridLayout(1, 7));

        //Add components to status bar
        connectedLabel = createLabelComponent(" Disconnected"); //Default text
        statusBar.add(connectedLabel);
        lockedLabel = createLabelComponent("");
        statusBar.add(lockedLabel);
        insertLabel = createLabelComponent("");
        statusBar.add(insertLabel);
        sslLabel = createLabelComponent("");
        statusBar.add(sslLabel);
        pauseLabel = createLabelComponent("");
        pauseLabel.setEnabled(false);
        timeLabel = createLabelComponent("");
        timeLabel.setEnabled(false);
        cursorLabel = createLabelComponent("");
        cursorLabel.setEnabled(false);

        //Add user defined components last
        for (int i = 2; i >= 0; i--) {
            JComponent comp = addUserComponent(i);
            // Enabling here is what switches on the pause, time and cursor labels. They start
            // disabled and are never added to the bar by this class, so they work only if a
            // subclass returns one of them from addUserComponent.
            comp.setEnabled(true);
            // The status bar holds four labels at this point, so i = 2, 1, 0 inserts at indexes 4,
            // 5 and 6 and fills the last three cells of the 1 x 7 grid in order. Each index must
            // not exceed the current component count. addUserComponent must never return null.
            statusBar.add(comp, 6 - i);
        }

        //Initialize tool bar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createEtchedBorder());

        //Add buttons to tool bar
        toolBar.add(createButton(AbstractSwing.class, "images/connect.gif",
                "Open Session", "Opens a session"));
        toolBar.add(Box.createHorizontalStrut(2));
        JButton button = createButton(AbstractSwing.class, "images/disconnect.gif",
                "Close Session", "Closes a session");
        // Subclass buttons follow the Close Session button, each with its own 2-pixel strut, until
        // addButton returns null.
        while (button != null) {
            toolBar.add(button);
            toolBar.add(Box.createHorizontalStrut(2));
            button = addButton(button);
        }
        toolBar.add(createButton(AbstractSwing.class, "images/print.gif",
                "Print", "Prints the screen"));
        toolBar.add(Box.createHorizontalStrut(2));
        toolBar.add(createButton(AbstractSwing.class, "images/exit.gif",
                "Exit", "Exits the program"));
        toolBar.add(Box.createHorizontalStrut(2));
        // The Pause button exists only if the subclass placed the pause label in the status bar,
        // so the status bar must be built before the tool bar.
        if (pauseLabel.isEnabled()) {
            toolBar.add(createButton(AbstractSwing.class, "images/pause.gif",
                    "Pause", "Pauses the screen"));
            toolBar.add(Box.createHorizontalStrut(2));
        }
        toolBar.add(createButton(AbstractSwing.class, "images/copy.gif",
                "Copy", "Copies the highlighted text to the clipboard"));
        toolBar.add(Box.createHorizontalStrut(2));
        button = createButton(AbstractSwing.class, "images/paste.gif",
                "Paste", "Pastes the contents of the clipboard onto the screen");
        while (button != null) {
            toolBar.add(button);
            toolBar.add(Box.createHorizontalStrut(2));
            button = addButton(button);
        }
        toolBar.add(createButton(AbstractSwing.class, "images/help.gif",
                "Keyboard Mapping", "Keyboard help"));
        toolBar.add(Box.createHorizontalStrut(2));
        toolBar.add(createButton(AbstractSwing.class, "images/about.gif",
                "About ", "About the program"));

        //Create terminal panel
        terminalPanel = createPanel();
        // Only interactive frames ask before closing. Other frames keep the JFrame default of
        // hiding on close.
        if (interactive) {
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    confirmExit();
                }
            });
        }

        //Add components to frame
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(terminalPanel.createScrollPane(), BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        //Show the frame
        setResizable(false);
        pack();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getScreenSize();
        Dimension d2 = getSize();
        // Centers the frame on screen. For example, a 1280 x 1024 screen and an 800 x 600 frame
        // give (240, 212).
        setLocation((d.width - d2.width) / 2, (d.height - d2.height) / 2);
        resetTime();
        beginTime();
        setVisible(true);
        terminalPanel.paintComponent(null);
    }

    /**
     * Updates the terminal display panel.
     *
     * @exception SessionException
     *                Thrown if the update fails.
     **/
    public void update() throws SessionException {
        update(false);
    }

    /**
     * Updates the terminal display panel.
     *
     * @exception SessionException
     *                Thrown if the update fails.
     **/
    void update(boolean useMUTEX1) throws SessionException {
        terminalPanel.redraw(useMUTEX1);
        checkLocked();
        checkInsert();
    }

    /**
     * Callback specified by <code>ClipboardOwner</code>.
     *
     * @param clipboard
     *            <code>Clipboard</code>.
     * @param contents
     *            <code>Transferable</code>.
     **/
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    private void confirmDisconnect() {
        if (connected) {
            String host = session.getName();
            // When the session is named after the local user, the "talrorel.host" setting is shown
            // instead. If that lookup fails, the name is kept.
            if (host.equalsIgnoreCase(System.getProperty("user.name"))) {
                try {
                    host = session.getSettings().getProperty("talrorel.host");
                } catch (SessionException ex) {
                }
            }
            beep(1);
            if (JOptionPane.showConfirmDialog(AbstractSwing.this,
                    new StringBuffer("Are you sure you want to disconnect ").append(host).append("?").toString(),
                    "Close Session",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                disconnect();
            }
        }
    }

    private void connectInBackground() {
        Runnable runnable = new Runnable() {
            public void run() {
                // Connect attempts and exit confirmation both hold MUTEX2, so they never run at
                // once. An Exit request made during a slow connect waits for it. If already
                // connected, the user is first asked to disconnect, and declining ends the
                // attempt.
                synchronized (MUTEX2) {
                    confirmDisconnect();
                    if (connected) {
                        return;
                    }
                    beginTime();
                    if (connect()) {
                        try {
                            setConnected(true);
                            checkLocked();
                            if (session.getSettings().getBoolean("talrorel.ssl", false)) {
                                sslLabel.setText(" Secure");
                            }
                            terminalPanel.startUpdates();
                            // When the "window" setting is false, the timer restarts after
                            // connecting, so the next endTime measures from this point rather than
                            // from before the connect.
                            if (!session.getSettings().getBoolean("window", true)) {
                                resetTime();
                                beginTime();
                            }
                        } catch (SessionException ex) {
                            terminalPanel.handleError(ex);
                        }
                    } else {
                        // A failed connect still closes the session, so it is left in the same
                        // state as after a disconnect.
                        session.close();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    final void confirmExit() {
        synchronized (MUTEX2) {
            beep(1);
            if (JOptionPane.showConfirmDialog(AbstractSwing.this,
                    new StringBuffer("Are you sure you want to exit ").append(getProductName()).append("?").toString(),
                    "Exit Program",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                disconnect();
                System.exit(0);
            }
        }
    }

    /**
     * Process an <code>ActionEvent</code>.
     *
     * @param event
     *            <code>ActionEvent</code>.
     *
     * @return The value <code>false</code> if the event should be ignored in favor
     *         of the <code>actionPerformed()</code> method, <code>true</code>
     *         otherwise.
     *
     * @see #actionPerformed(ActionEvent)
     **/
    protected abstract boolean processAction(ActionEvent event);

    /**
     * Processes all action events. Do not override. To process additional
     * action events, override the <code>processAction()</code> method.
     *
     * @see #processAction(ActionEvent)
     **/
    public void actionPerformed(ActionEvent event) {
        //Prevent contention
        synchronized (actionLock) {
            // The subclass sees every event first, and returning true skips all handling below.
            // actionLock serializes events, so a slow command delays the next one.
            if (processAction(event)) {
                return; //Event was handled by the subclass
            }

            //Handle action events
            final String actionCommand = event.getActionCommand();
            if (actionCommand.equals("Exit")) {
                // Confirmation runs off the calling thread, so the event thread does not wait on
                // MUTEX2 while a connect attempt holds it.
                Runnable runnable = new Runnable() {
                    public void run() {
                        confirmExit();
                    }
                };
                new Thread(runnable).start();
            } else if (actionCommand.startsWith("About ")) {
                JOptionPane.showMessageDialog(this, new StringBuffer(
                        "Acme ").append(productName).append(" Version ").append(
                        version).append("\n").append("Copyright ").append(
                        '\u00A9').append(
                        " 2005-2007 Acme\u2122 Software.\n").append(
                        "All Rights Reserved.\n").append("www.acme.example").append(
                        "\nJava Version: ").append(
                        System.getProperty("java.version")).append("\n\n").toString(),
                    new StringBuffer("About Acme ").append(productName).toString(),
                    JOptionPane.INFORMATION_MESSAGE,
                    icon);
            } else if (actionCommand.startsWith("Open Session")) {
                // A prefix match is used because the menu item's command is its text "Open
                // Session..." while the button's key is "Open Session". "Keyboard Mapping" below
                // is matched the same way.
                connectInBackground();
            } else if (actionCommand.equals("Close Session")) {
                // Confirmation runs off the calling thread, so actionPerformed releases actionLock
                // without waiting for the answer.
                Runnable runnable = new Runnable() {
                    public void run() {
                        confirmDisconnect();
                    }
                };
                new Thread(runnable).start();
            } else if (actionCommand.startsWith("Keyboard Mapping")) {
                showKeyboardMapping();
            } else if (actionCommand.equals("Slow")) {
                // This class creates no Slow, Medium or Fast controls. These commands come only
                // from subclass-registered items or buttons with those names.
                speed = SLOW_SPEED;
            } else if (actionCommand.equals("Medium")) {
                speed = MEDIUM_SPEED;
            } else if (actionCommand.equals("Fast")) {
                speed = FAST_SPEED;
            } else if (actionCommand.equals("Print")) {
                printScreen();
            } else if (actionCommand.equals("Copy")) {
                terminalPanel.copySelection();
            } else if (actionCommand.equals("Paste")) {
                terminalPanel.paste();
            } else if (actionCommand.equals("Pause")) {
                setPaused(!paused);
            }
        }
    }

    private void printScreen() {
        // Printing only works for an interactive, connected frame.
        if (!interactive || !connected) {
            return;
        }
        // The print dialog runs on the calling thread and returns null if the user cancels. Only
        // the painting runs in the background.
        final PrintJob pj = getToolkit().getPrintJob(this, "Print Screen", null);
        Runnable runnable = new Runnable() {
            public void run() {
                if (pj == null) {
                    return;    // User cancelled the print
                }

                Graphics pg = pj.getGraphics();
                if (pg != null) {
                    terminalPanel.paintToPrinter(pg, pj.getPageDimension());
                    pg.dispose();
                }
                pj.end();
            }
        };
        new Thread(runnable).start();
    }

    private void showKeyboardMapping() {
        //Set up dialog components
        final JDialog mappingDialog = new JDialog(this, "Keyboard Mapping", true);
        mappingDialog.setResizable(false);
        JTextArea mappingText = new JTextArea();
        mappingText.setFont(TEXT_FONT);
        JScrollPane mappingPane = new JScrollPane(mappingText);
        mappingPane.setPreferredSize(new Dimension(200, 100));
        JButton button = new JButton("OK");
        button.setFont(CONTROL_FONT);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                mappingDialog.setVisible(false);
            }
        });
        button.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE) {
                    mappingDialog.setVisible(false);
                }
            }
        });

        JPanel panel = new JPanel();
        panel.add(Box.createHorizontalGlue());
        panel.add(button);
        panel.add(Box.createHorizontalGlue());
        mappingText.setEditable(false);
        mappingText.setBackground(panel.getBackground());
        mappingDialog.getContentPane().setLayout(new BorderLayout());
        mappingDialog.getContentPane().add(Box.createHorizontalStrut(5),
                BorderLayout.EAST);
        mappingDialog.getContentPane().add(Box.createHorizontalStrut(5),
                BorderLayout.WEST);
        mappingDialog.getContentPane().add(Box.createVerticalStrut(5),
                BorderLayout.NORTH);
        mappingDialog.getContentPane().add(mappingPane, BorderLayout.CENTER);
        mappingDialog.getContentPane().add(panel, BorderLayout.SOUTH);

        //Populate keyboard mapping text area
        FontMetrics fm = getFontMetrics(TEXT_FONT);
        int space = fm.charWidth(' ');
        ScreenData screenData = terminalPanel.getScreenData();
        // The cast assumes every key of the screen data is a KeyStroke.
        for (KeyStroke keyStroke : (Set<KeyStroke>) screenData.keySet()) {
            String definition = new StringBuffer().append(
                screenData.get(keyStroke)).toString();
            mappingText.append(" ");
            mappingText.append(definition);
            // Widths are in pixels. Spaces are appended until the definition column reaches at
            // least 105 pixels. For example, with 3-pixel spaces and a 60-pixel definition the
            // width starts at 63, and 14 spaces bring it to 105.
            int width = fm.stringWidth(definition) + space;
            while (width < 105) {
                mappingText.append(" ");
                width += space;
            }
            if (width < 84) {
                mappingText.append("\t");
            }
            mappingText.append("    ");
            mappingText.append(KeyEvent.getKeyModifiersText(keyStroke.getModifiers()));
            // A separator is added only when modifier text exists, giving for example "Ctrl F1" or
            // just "F1".
            if (keyStroke.getModifiers() != 0) {
                mappingText.append(" ");
            }
            mappingText.append(KeyEvent.getKeyText(keyStroke.getKeyCode()));
            mappingText.append("\n");
        }
        // Resetting the caret after appending makes the dialog open at the first line.
        mappingText.setCaretPosition(0);

        //Display application centered
        mappingDialog.pack();
        Point parentLoc = getLocationOnScreen();
        Dimension d1 = getSize();
        Dimension d2 = mappingDialog.getSize();
        // Centers the dialog over this frame rather than over the screen.
        mappingDialog.setLocation(parentLoc.x + (d1.width - d2.width) / 2,
                parentLoc.y + (d1.height - d2.height) / 2);
        // Focus on OK lets Enter or Space close the dialog through the key listener below.
        // setVisible blocks until then because the dialog is modal.
        button.grabFocus();
        mappingDialog.setVisible(true);
        mappingDialog.dispose();
    }


    /**
     * Closes the current terminal emulation class.
     **/
    public void close() {
        terminalPanel.hideCursor();
        setConnected(false);
        checkLocked();
        checkInsert();
        // The window is hidden and disposed only when the "window" setting is true, and that
        // setting defaults to false here.
        if (session.getSettings().getBoolean("window", false)) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Closes the window.
     **/
    protected void finalize() {
        session = null;
        setVisible(false);
        dispose();
    }
}
