package com.talrorel.ui;

import com.talrorel.framework.Marker;
import com.talrorel.util.TalrorelException;

import java.awt.BorderLayout;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Swing frame for a session. The standard menus, tool bar buttons and
 * control panel labels are created by this class; subclasses supply the
 * session, the session panel and any additional menus, menu items,
 * buttons and control panel components through the abstract methods.
 */
public abstract class AbstractSwing extends JFrame
        implements Marker, ActionListener, ClipboardOwner, TerminalCallbacks {

    private static final java.awt.Font menuFont
        = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14);
    /**
     * Control component font.
     */
    protected static final java.awt.Font CONTROL_FONT
        = new java.awt.Font("Dialog", java.awt.Font.BOLD, 12);
    /**
     * Text font.
     */
    protected static final java.awt.Font TEXT_FONT
        = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
    /**
     * Slow speed, selected by the "Slow" action command.
     */
    protected static final int SLOW_SPEED = 2000;
    /**
     * Medium speed, selected by the "Medium" action command.
     */
    protected static final int MEDIUM_SPEED = 1000;
    /**
     * Fast speed, selected by the "Fast" action command.
     */
    protected static final int FAST_SPEED = 100;
    /**
     * Default port number to use with a connect.
     */
    protected static final String DEFAULT_PORT = "23";
    /**
     * Default SSL port number to use with a connect.
     */
    protected static final String DEFAULT_SSL_PORT = "992";
    /**
     * The current user interface.
     */
    public static com.talrorel.ui.TerminalCallbacks UI;
    /**
     * Base colour of the Nimbus look and feel, null unless Nimbus is active.
     */
    public static java.awt.Color NIMBUS_COLOR;
    private final Object actionLock = new Object();
    /**
     * Held while opening a session and while confirming exit.
     */
    final Object sessionLock = new Object();
    private javax.swing.JLabel connectedLabel;
    private javax.swing.JLabel lockedLabel;
    private javax.swing.JLabel insertLabel;
    private javax.swing.JLabel pauseLabel;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JLabel cursorLabel;
    private javax.swing.JLabel sslLabel;
    private String productName;
    private String version;
    private long startTime;
    private boolean locked;
    private boolean interactive;
    private boolean paused;
    private boolean connected;
    private javax.swing.ImageIcon icon;
    /**
     * Milliseconds. Set to FAST_SPEED by startSession and changed by the Slow, Medium and Fast
     * commands.
     */
    private int speed;
    private com.talrorel.ui.AbstractPanel sessionPanel;
    private com.talrorel.Session session;
    private boolean development;
    /**
     * Made by the (user, profile) constructor; null otherwise.
     */
    private ProfileManager profileManager;
    private boolean profiles;
    private String profile;
    /**
     * The extensions joined to the menu bar, tool bar, actions and key recording.
     */
    private final java.util.List<SwingExtension> extensions
        = new java.util.ArrayList<SwingExtension>();

    /**
     * Prints out an exception.
     * @param e exception.
     */
    public static void printExceptions(TalrorelException e) {
        e.printStackTrace();
        // The wrapped exception is printed as well, when there is one.
        if (e.hasException()) {
            e.getException().printStackTrace();
        }
    }

    /**
     * Notifies the user. It can be used when a session is not available.
     * @param frame parent frame of the dialog.
     * @param messageType 0 shows the dialog on the calling thread, any
     *                    other value shows it on a new thread.
     * @param title notification title.
     * @param text notification text.
     */
    public static void notify(final AbstractSwing frame,
            int messageType, final String title, final String text) {

        // A period is appended unless the text already ends with "." or a newline; for example,
        // "Timeout" becomes "Timeout.". Both frame and text must be non-null.
        final String msg = text.endsWith(".") || text.endsWith("\n") ?
            text : text.concat(".");
        frame.beep(1);
        switch (messageType) {
        case 0:
            JOptionPane.showMessageDialog(frame, msg,
                title, JOptionPane.ERROR_MESSAGE);
            break;
        default:
            // A non-zero type shows the modal dialog on a new thread, so the caller is not blocked
            // while it is open.
            java.lang.Runnable task = new java.lang.Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(frame,
                        msg, title, JOptionPane.ERROR_MESSAGE);
                }
            };
            new java.lang.Thread(task).start();
        }
    }

    /**
     * Creates a session object.
     * @param sessionName session name.
     * @return session object.
     * @throws TalrorelException if unable to create session.
     */
    protected abstract com.talrorel.Session createSession(
        String sessionName) throws TalrorelException;

    /**
     * Creates a session panel.
     * @return session panel.
     * @throws TalrorelException if unable to create panel.
     */
    protected abstract com.talrorel.ui.AbstractPanel createPanel()
        throws TalrorelException;

    /**
     * Constructor.
     */
    protected AbstractSwing() {
    }

    /**
     * Constructor for interactive sessions.
     * @param sessionName session name.
     * @throws TalrorelException if unable to get properties.
     */
    protected AbstractSwing(String sessionName) throws TalrorelException {
        interactive = true;
        startSession(sessionName);
    }

    /**
     * Constructor for interactive sessions with a profile, which the
     * profile manager loads into the session properties.
     * @param user user name, used as the session name.
     * @param profile profile file, or null for none.
     * @throws TalrorelException if unable to get properties or the profile.
     */
    protected AbstractSwing(String user, String profile)
            throws TalrorelException {
        profiles = true;
        this.profile = profile;
        interactive = true;
        startSession(user);
    }

    /**
     * Constructor for an existing, already connected session.
     * @param session session to use.
     * @throws TalrorelException if unable to get properties.
     */
    protected AbstractSwing(final com.talrorel.Session session)
            throws TalrorelException {

        // Here startSession is not called, so interactive stays false. UI is left unchanged,
        // menus and buttons are created disabled, and no close listener is installed. The panel
        // polls the session at the fast speed, so the window follows its screen.
        this.session = session;
        development = true;
        speed = FAST_SPEED;
        init();
        setConnected(true);
        sessionPanel.connect();
    }

    /**
     * Constructor for development, where the class name may be used for
     * the session name.
     * @param dev class name or session name.
     * @throws TalrorelException if unable to get properties.
     */
    protected AbstractSwing(Object dev) throws TalrorelException {
        // Class.toString() gives "class " plus the full name, so this matches when dev renders the
        // same way as getClass(). The session name is the simple name with a lower-case first
        // letter. For example, class com.example.DemoVt gives "demoVT", because a "Vt" ending also
        // upper-cases the last letter. Any other dev is lower-cased as a whole and marks a
        // non-development run.
        String sessionName = null;
        String className = getClass().toString();
        if (className.equals(dev.toString())) {
            // session name is the simple class name starting in lower case
            char[] chars
                = className.substring(className.lastIndexOf(".") + 1).toCharArray();
            chars[0] = Character.toLowerCase(chars[0]);
            if (className.endsWith("Vt")) {
                chars[chars.length - 1] = Character.toUpperCase(chars[chars
                    .length - 1]);
            }
            sessionName = new String(chars);
            development = true;
        } else {
            sessionName = dev.toString().toLowerCase();
            development = false;
        }
        startSession(sessionName);
    }

    /**
     * The session has to exist before init, which reads its properties and name. Only this path
     * sets UI and the fast speed.
     */
    private void startSession(String sessionName) throws TalrorelException {
        session = createSession(sessionName);
        interactive = true;
        UI = this;
        speed = FAST_SPEED;
        init();
    }

    /**
     * Disconnects a session.
     */
    protected void disconnect() {
        // The labels are reset first, then panel updates are stopped before the session is
        // aborted. resetTime followed by beginTime blanks the shown time and restarts the
        // measurement from this moment.
        setConnected(false);
        setPaused(false);
        checkLocked();
        sslLabel.setText("");
        sessionPanel.stopUpdates();
        session.abort();
        checkInsert();
        resetTime();
        beginTime();
        cursorLabel.setText("");
        sessionPanel.disconnect();
    }

    /**
     * Returns the speed in milliseconds.
     * @return speed in milliseconds.
     */
    protected int getSpeed() {
        return speed;
    }

    /**
     * Returns the icon used in the JFrame.
     * @return icon.
     */
    protected javax.swing.ImageIcon getIcon() {
        return icon;
    }

    /**
     * Returns the session object.
     * @return session.
     */
    protected com.talrorel.Session getSession() {
        return session;
    }

    /**
     * Returns the session panel object.
     * @return panel.
     */
    protected com.talrorel.ui.AbstractPanel getPanel() {
        return sessionPanel;
    }

    /**
     * Returns the product name.
     * @return product name.
     */
    protected String getProductName() {
        return new StringBuffer("Talrorel ").append(productName).toString();
    }

    /**
     * Returns the product id, such as "3270".
     * @return product id.
     */
    String getProduct() {
        return productName;
    }

    /**
     * Returns the session properties.
     * @return properties.
     */
    com.talrorel.util.TalrorelProperties getProps() {
        return session.getProperties();
    }

    /**
     * Returns the profile manager, or null when profiles are not used.
     * @return profile manager.
     */
    ProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * Sets the window title to the product and session names, followed by
     * the profile name when a profile is in use.
     */
    void setTitle() {
        StringBuffer sb = new StringBuffer(getProductName()).append(" - ")
            .append(session.getName());
        if (profileManager != null && profileManager.getProfileName() != null) {
            sb.append(" - ").append(profileManager.getProfileName());
        }
        setTitle(sb.toString());
    }

    /**
     * Site mode in which the right-hand Control key is New Line; set by the
     * "talrorel.emulator.bofa" property.
     * @return true in that mode.
     */
    boolean isBofa() {
        return getProps().getBoolean("talrorel.emulator.bofa", false);
    }

    /**
     * Returns the resource path, relative to this class, of a tool bar image.
     * @param name image name without extension.
     * @return resource path.
     */
    String getToolbarImage(String name) {
        return "images/" + name + ".gif";
    }

    /**
     * Waits for the host's answer to a key, then redraws the screen.
     * @param timeout milliseconds.
     * @return true if the host answered.
     * @throws TalrorelException if the session fails.
     */
    boolean waitForChange(int timeout) throws TalrorelException {
        // The panel's poll may take the screen change first, so the wait is for the keyboard the
        // host's answer unlocks; the panel is then redrawn from here.
        boolean unlocked = session.waitForUnlock(timeout);
        update();
        return unlocked;
    }

    /**
     * Passes a typed character to the extensions, which may record it.
     * @param event key event.
     * @param c character.
     * @throws TalrorelException if the cursor cannot be read.
     */
    void recordMacro(KeyEvent event, char c) throws TalrorelException {
        if (!extensions.isEmpty()) {
            com.talrorel.Location location = session.readCursorLocation();
            for (SwingExtension extension : extensions) {
                extension.onCharEvent(event, c, location);
            }
        }
    }

    /**
     * Passes a key to the extensions, which may record it.
     * @param event key event.
     * @param key key.
     * @throws TalrorelException if the cursor cannot be read.
     */
    void recordMacro(KeyEvent event, com.talrorel.Key key) throws TalrorelException {
        if (!extensions.isEmpty()) {
            com.talrorel.Location location = session.readCursorLocation();
            for (SwingExtension extension : extensions) {
                extension.onKeyEvent(event, key, location);
            }
        }
    }

    /**
     * Returns the pause label for the control panel. It shows whether
     * the screen is paused.
     * @see #createLabelComponent
     * @return component.
     */
    protected javax.swing.JComponent getPauseComponent() {
        return pauseLabel;
    }

    /**
     * Returns the time label for the control panel. It shows the
     * measured time.
     * @see #createLabelComponent
     * @return component.
     */
    protected javax.swing.JComponent getTimeComponent() {
        return timeLabel;
    }

    /**
     * Returns the cursor label for the control panel. It shows the
     * cursor location.
     * @see #createLabelComponent
     * @return component.
     */
    protected javax.swing.JComponent getCursorComponent() {
        return cursorLabel;
    }

    /**
     * Returns the SSL label from the control panel. It shows whether
     * the connection is secure.
     * @see #createLabelComponent
     * @return component.
     */
    protected javax.swing.JComponent getSslComponent() {
        return sslLabel;
    }

    boolean isInteractive() {
        return interactive;
    }

    boolean isConnected() {
        return connected;
    }

    boolean isLocked() {
        return locked;
    }

    boolean isPaused() {
        return paused;
    }

    boolean isDevelopment() {
        return development;
    }

    /**
     * Beeps run on a new thread so the caller does not wait. A count of zero or less does nothing.
     */
    void beep(final int count) {
        if (count > 0) {
            java.lang.Runnable task = new java.lang.Runnable() {
                public void run() {
                    for (int ii = 0; ii < count; ii++) {
                        getToolkit().beep();
                    }
                }
            };
            new java.lang.Thread(task).start();
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        lockedLabel.setText(locked ? " Locked" : "");
        lockedLabel.repaint();
    }

    /**
     * Notifies the user, using this frame as the parent.
     * @param messageType 0 shows the dialog on the calling thread, any
     *                    other value shows it on a new thread.
     * @param title notification title.
     * @param text notification text.
     */
    public void notify(int messageType, String title, String text) {
        notify(this, messageType, title, text);
    }

    void checkLocked() {
        try {
            // A false result from waitForUnlock shows the Locked label. An exception clears the
            // label instead of propagating.
            setLocked(!session.waitForUnlock(0));
        } catch (TalrorelException e) {
            setLocked(false);
        }
    }

    void checkInsert() {
        insertLabel.setText(session.isInsertOn() ? " Insert" : "");
        insertLabel.repaint();
    }

    void setConnected(boolean connected) {
        connectedLabel.setText(connected ? " Connected" : " Disconnected");
        connectedLabel.repaint();
        this.connected = connected;
    }

    /**
     * Toggling is ignored, and paused stays false, while the pause label is disabled.
     */
    private void setPaused(boolean paused) {
        if (pauseLabel.isEnabled()) {
            this.paused = paused;
            pauseLabel.setText(paused ? " Paused" : "");
            pauseLabel.repaint();
        }
    }

    /**
     * Records the time measurement end point and shows the elapsed time
     * since {@link #beginTime} in the time label, if it is enabled.
     */
    public void endTime() {
        if (timeLabel.isEnabled()) {
            StringBuffer sb = new StringBuffer(16);
            // The elapsed time is the current time minus startTime. For example, a start of 1000
            // and a current time of 1250 shows " 250 ms".
            sb.append(" ").append(new java.util.Date().getTime() - startTime)
                .append( " ms");
            timeLabel.setText(sb.toString());
            timeLabel.repaint();
        }
    }

    /**
     * Records the time measurement starting time in milliseconds, if the
     * time label is enabled.
     * @see #endTime
     */
    public void beginTime() {
        if (timeLabel.isEnabled()) {
            startTime = new java.util.Date().getTime();
        }
    }

    /**
     * Resets the shown time to blank, if the time label is enabled.
     */
    public void resetTime() {
        if (timeLabel.isEnabled()) {
            timeLabel.setText("");
            timeLabel.repaint();
        }
    }

    /**
     * Shows the cursor row and column location in the cursor label, if it
     * is enabled.
     * @param row row.
     * @param column column.
     */
    public void setCursor(int row, int column) {
        if (cursorLabel.isEnabled()) {
            StringBuffer sb = new StringBuffer(16);
            sb.append(" ").append(row).append(",").append(column);
            cursorLabel.setText(sb.toString());
            cursorLabel.repaint();
        }
    }

    /**
     * Connects the session.
     * @return true if no problem and false otherwise.
     */
    protected abstract boolean connect();

    /**
     * Creates a menu.
     * @param caption caption.
     * @param code mnemonic key code.
     * @return menu.
     * @see java.awt.event.KeyEvent
     */
    protected javax.swing.JMenu createMenu(String caption, int code) {
        javax.swing.JMenu menu = new javax.swing.JMenu(caption);
        menu.setMnemonic(code);
        menu.setFont(menuFont);
        menu.setEnabled(interactive);
        return menu;
    }

    /**
     * Creates a menu item with the key code as mnemonic and, together
     * with Alt, as accelerator.
     * @param caption caption.
     * @param code mnemonic key code.
     * @return menu item.
     * @see java.awt.event.KeyEvent
     */
    protected javax.swing.JMenuItem createMenuItem(String caption, int code) {
        // The same key code is both the mnemonic and the Alt accelerator; for example, VK_P gives
        // P and Alt+P for Print.
        javax.swing.JMenuItem item = new javax.swing.JMenuItem(caption, code);
        item.setAccelerator(javax.swing.KeyStroke.getKeyStroke(code,
            java.awt.event.InputEvent.ALT_MASK));
        item.addActionListener(this);
        item.setFont(menuFont);
        item.setEnabled(interactive);
        return item;
    }

    /**
     * Creates a menu item whose action command differs from its caption.
     * @param caption caption.
     * @param command action command.
     * @param code mnemonic key code.
     * @return menu item.
     */
    protected javax.swing.JMenuItem createMenuItem(String caption,
            String command, int code) {
        javax.swing.JMenuItem item = createMenuItem(caption, code);
        item.setActionCommand(command);
        return item;
    }

    /**
     * Creates a button having an image icon.
     * @param loader class where the resource is located.
     * @param image image name.
     * @param command action command.
     * @param tip tool tip text.
     * @return button.
     */
    protected JButton createButton(Class<?> loader, String image,
            String command, String tip) {

        JButton button = new JButton(new javax.swing.ImageIcon(
            loader.getResource(image)));
        // Toolbar buttons are held to a fixed 24 by 24 pixels with no margin.
        button.setMaximumSize(new java.awt.Dimension(24, 24));
        button.setPreferredSize(new java.awt.Dimension(24, 24));
        button.setActionCommand(command);
        button.setToolTipText(tip);
        button.setMargin(new java.awt.Insets(0, 0, 0, 0));
        button.addActionListener(this);
        button.setEnabled(interactive);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Creates a simple label component.
     * @param caption caption.
     * @return label component.
     */
    protected javax.swing.JLabel createLabelComponent(String caption) {
        javax.swing.JLabel label = new javax.swing.JLabel(caption);
        label.setBorder(BorderFactory.createBevelBorder(javax.swing
            .border.BevelBorder.LOWERED));
        label.setForeground(java.awt.Color.black);
        label.setFont(CONTROL_FONT);
        return label;
    }

    /**
     * Creates an empty component. This is useful as a place holder.
     * It returns label having no caption.
     * @return empty component.
     */
    protected javax.swing.JComponent createEmptyComponent() {
        return createLabelComponent("");
    }

    /**
     * Allows for the addition of user-defined menus. It is called again
     * with each returned menu until it returns null.
     * @param menu the menu just added to the menu bar.
     * @return next menu to add or null if done.
     */
    protected abstract JMenu addMenu(JMenu menu);

    /**
     * Allows for the addition of user-defined menu items. It is called
     * again with each returned menu item until it returns null.
     * @param item the menu item just added to a menu.
     * @return next menu item to add or null if done.
     */
    protected abstract JMenuItem addMenuItem(JMenuItem item);

    /**
     * Allows for the addition of user-defined buttons. It is called again
     * with each returned button until it returns null.
     * @param button the button just added to the tool bar.
     * @return next button to add or null if done.
     */
    protected abstract JButton addButton(JButton button);

    /**
     * Allows for the addition of customized components in the control panel.
     * It is called for the slots 2, 1 and 0; the returned component is
     * enabled and placed in the control panel.
     * @param count slot (0 - 2).
     * @return component to place in the control panel.
     */
    protected abstract JComponent addUserComponent(int count);

    /**
     * Initializes the components and shows the window.
     * @throws TalrorelException if unable to initialize.
     */
    protected void init() throws TalrorelException {
        paused = false;

        // read properties
        com.talrorel.util.TalrorelProperties props = session.getProperties();
        productName = props.get("talrorel.product");
        version = props.get("talrorel.version");

        // dialog font
        javax.swing.UIManager.put("OptionPane.font", CONTROL_FONT);
        NIMBUS_COLOR = "Nimbus".equals(javax.swing.UIManager.getLookAndFeel().getID())
            ? javax.swing.UIManager.getColor("nimbusBase") : null;

        // profile and extensions
        if (profiles) {
            profileManager = new ProfileManager(this, profile);
        }
        SwingExtension macros = new MacroManager();
        macros.init(this);
        extensions.add(macros);

        // set window title
        setTitle();

        // scroll bar colors
        javax.swing.UIDefaults defaults
            = javax.swing.UIManager.getLookAndFeelDefaults();
        defaults.put("ScrollBar.background",
            java.awt.SystemColor.controlHighlight);
        defaults.put("ScrollBar.foreground", java.awt.SystemColor.control);
        defaults.put("ScrollBar.track",
            java.awt.SystemColor.controlHighlight);
        defaults.put("ScrollBar.trackHighlight",
            java.awt.SystemColor.controlDkShadow);
        defaults.put("ScrollBar.thumb", java.awt.SystemColor.control);
        defaults.put("ScrollBar.thumbHighlight",
            java.awt.SystemColor.controlHighlight);
        defaults.put("ScrollBar.thumbDarkShadow",
            java.awt.SystemColor.controlDkShadow);
        defaults.put("ScrollBar.thumbLightShadow",
            java.awt.SystemColor.controlShadow);
        
        // Image paths are resolved relative to this class's package rather than a subclass's, so
        // subclasses need not ship these images.
                    
        // link icon
        icon = new javax.swing.ImageIcon(AbstractSwing.class.getResource(
            "images/talrorel_icon.jpg"));
        setIconImage(getIcon().getImage());

        // create menu
        javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenuItem menuItem = null;
        javax.swing.JMenu menu = createMenu("File", KeyEvent.VK_F);
        menu.add(createMenuItem("Open Session...", KeyEvent.VK_O));
        if (profileManager != null) {
            menu.add(createMenuItem("New Profile", KeyEvent.VK_N));
            menu.add(createMenuItem("Open Profile...", KeyEvent.VK_B));
            menu.add(createMenuItem("Save Profile", KeyEvent.VK_S));
            menu.add(createMenuItem("Save Profile As...", KeyEvent.VK_W));
            menu.addSeparator();
        }
        menuItem = createMenuItem("Close Session", KeyEvent.VK_L);
        // The loop starts with the Close Session item, adds it, then passes it to addMenuItem.
        // Each returned item is added and passed back in, so user items sit between Close Session
        // and Print until null is returned. The same hook serves the File, Edit and Help menus, so
        // a subclass tells them apart by the item it receives.
        while (menuItem != null) {
            menu.add(menuItem);
            menuItem = addMenuItem(menuItem);
        }
        menu.add(createMenuItem("Print", KeyEvent.VK_P));
        menu.addSeparator();
        menu.add(createMenuItem("Exit", KeyEvent.VK_X));
        menuBar.add(menu);

        menu = createMenu("Edit", KeyEvent.VK_E);
        menu.add(createMenuItem("Copy", KeyEvent.VK_C));
        menuItem = createMenuItem("Paste", KeyEvent.VK_V);
        while (menuItem != null) {
            menu.add(menuItem);
            menuItem = addMenuItem(menuItem);
        }
        // The Edit menu is added first, then addMenu is fed the menu just added. User menus
        // therefore land between Edit and Help.
        while (menu != null) {
            menuBar.add(menu);
            menu = addMenu(menu);
        }
        for (SwingExtension extension : extensions) {
            menuBar.add(extension.createMenu());
        }

        menu = createMenu("Help", KeyEvent.VK_H);
        menuItem = createMenuItem("Keyboard Mapping...", KeyEvent.VK_K);
        while (menuItem != null) {
            menu.add(menuItem);
            menuItem = addMenuItem(menuItem);
        }
        menu.addSeparator();
        menu.add(createMenuItem(new StringBuffer("About ")
            .append(getProductName()).append("...").toString(), KeyEvent.VK_A));
        menuBar.add(menu);

        setJMenuBar(menuBar);

        // create control panel components
        javax.swing.JPanel controlPanel = new javax.swing.JPanel();
        // One row of seven cells: four fixed labels plus three user slots. Changing the count
        // means changing the 6 - ii placement below.
        controlPanel.setLayout(new java.awt.GridLayout(1, 7));

        connectedLabel = createLabelComponent(" Disconnected");
        controlPanel.add(connectedLabel);
        lockedLabel = createLabelComponent("");
        controlPanel.add(lockedLabel);
        insertLabel = createLabelComponent("");
        controlPanel.add(insertLabel);
        sslLabel = createLabelComponent("");
        controlPanel.add(sslLabel);

        // labels offered to addUserComponent, disabled until added
        pauseLabel = createLabelComponent("");
        // These three start disabled. Their setters check isEnabled, so they stay inert unless a
        // subclass places them through addUserComponent.
        pauseLabel.setEnabled(false);
        timeLabel = createLabelComponent("");
        timeLabel.setEnabled(false);
        cursorLabel = createLabelComponent("");
        cursorLabel.setEnabled(false);

        // create three user components
        for (int ii = 2; ii >= 0; ii--) {
            JComponent component = addUserComponent(ii);
            // Enabling is what activates the pause, time and cursor labels. Their setters do
            // nothing while the label is disabled, so returning getPauseComponent() here is what
            // makes pausing work.
            component.setEnabled(true);
            controlPanel.add(component, 6 - ii);
        }

        // create tool bar
        javax.swing.JToolBar tools = new javax.swing.JToolBar();
        tools.setFloatable(false);
        tools.setBorder(BorderFactory.createEtchedBorder());

        tools.add(createButton(AbstractSwing.class, "images/connect.gif",
            "Open Session", "Opens a session"));
        tools.add(javax.swing.Box.createHorizontalStrut(2));
        JButton button = createButton(AbstractSwing.class, "images/disconnect.gif",
            "Close Session", "Closes a session");
        // As with menu items, addButton is first called with the Close Session button and later
        // with the Paste button. The buttons it returns follow whichever one was passed in.
        while (button != null) {
            tools.add(button);
            tools.add(javax.swing.Box.createHorizontalStrut(2));
            button = addButton(button);
        }
        tools.add(createButton(AbstractSwing.class, "images/print.gif",
            "Print", "Prints the screen"));
        tools.add(javax.swing.Box.createHorizontalStrut(2));
        tools.add(createButton(AbstractSwing.class, "images/exit.gif",
            "Exit", "Exits the program"));
        tools.add(javax.swing.Box.createHorizontalStrut(2));
        // This depends on the user-component loop above having run. The Pause button exists only
        // when the pause label was handed back from addUserComponent.
        if (pauseLabel.isEnabled()) {
            tools.add(createButton(AbstractSwing.class, "images/pause.gif",
                "Pause", "Pauses the screen"));
            tools.add(javax.swing.Box.createHorizontalStrut(2));
        }
        tools.add(createButton(AbstractSwing.class, "images/copy.gif",
            "Copy", "Copies the highlighted text to the clipboard"));
        tools.add(javax.swing.Box.createHorizontalStrut(2));
        button = createButton(AbstractSwing.class, "images/paste.gif",
            "Paste", "Pastes the contents of the clipboard onto the screen");
        while (button != null) {
            tools.add(button);
            tools.add(javax.swing.Box.createHorizontalStrut(2));
            button = addButton(button);
        }
        for (SwingExtension extension : extensions) {
            for (int ii = 0; (button = extension.createButton(ii)) != null; ii++) {
                tools.add(button);
                tools.add(javax.swing.Box.createHorizontalStrut(2));
            }
        }
        tools.add(createButton(AbstractSwing.class, "images/help.gif",
            "Keyboard Mapping", "Keyboard help"));
        tools.add(javax.swing.Box.createHorizontalStrut(2));
        tools.add(createButton(AbstractSwing.class, "images/about.gif",
            "About ", "About the program"));

        // create session panel
        sessionPanel = createPanel();

        // create window listener
        if (interactive) {
            setDefaultCloseOperation(javax.swing.WindowConstants
                .DO_NOTHING_ON_CLOSE);
            addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent e) {
                    // The close box does nothing by itself. Exit goes through confirmExit.
                    confirmExitOnOwnThread();
                }
            });
        }

        // show initial window
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tools, BorderLayout.NORTH);
        getContentPane().add(sessionPanel.createPane(), BorderLayout.CENTER);
        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        setResizable(false);
        // The frame is packed before it is centered, because its size is known only after pack.
        pack();
        // center
        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = toolkit.getScreenSize();
        java.awt.Dimension frameSize = getSize();
        setLocation((screenSize.width - frameSize.width) / 2,
            (screenSize.height - frameSize.height) / 2);
        resetTime();
        beginTime();
        setVisible(true);
        sessionPanel.paintComponent(null);
    }

    /**
     * Updates the screen, then the locked and insert labels.
     * @throws TalrorelException if unable to update.
     */
    public void update() throws TalrorelException {
        update(false);
    }

    void update(boolean connectOrPause) throws TalrorelException {
        sessionPanel.update(connectOrPause);
        checkLocked();
        checkInsert();
    }

    /**
     * Nothing needs releasing when the clipboard passes to another owner; ClipboardOwner requires
     * this method.
     */
    public void lostOwnership(java.awt.datatransfer.Clipboard clip,
            java.awt.datatransfer.Transferable contents) {
    }

    /**
     * This only asks while connected; answering No keeps connected true. When the session name
     * equals the login user name, ignoring case, the "talrorel.host" property is shown instead. If
     * reading that property fails, the session name stays.
     */
    private void confirmDisconnect() {
        if (connected) {
            String title = session.getName();
            String user = System.getProperty("user.name");
            if (title.equalsIgnoreCase(user)) {
                try {
                    title = session.getProperties().get("talrorel.host");
                } catch (TalrorelException e) {
                }
            }
            beep(1);
            if ((JOptionPane.showConfirmDialog(this, new StringBuffer(
                "Are you sure you want to disconnect ").append(title)
                .append("?").toString(), "Close Session",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
                == JOptionPane.YES_OPTION) {

                disconnect();
            }
        }
    }

    private void openSession() {
        java.lang.Runnable open = new java.lang.Runnable() {
            public void run() {
                // This runs on its own thread while holding sessionLock, so opening a session and
                // confirming exit never interleave. confirmExit waits here until the open
                // finishes.
                synchronized (sessionLock) {
                    confirmDisconnect();
                    if (connected) { // user kept the current connection
                        return;
                    }
                    beginTime();
                    // If connect fails, the session is aborted and the labels stay disconnected.
                    // Any exception after a successful connect goes to the panel rather than the
                    // caller.
                    if (connect()) {
                        try {
                            setConnected(true);
                            checkLocked();
                            if (session.getProperties()
                                    .getBoolean("talrorel.ssl", false)) {

                                sslLabel.setText(" Secure");
                            }
                            sessionPanel.connect();
                            // The time measurement restarts after connecting only when the
                            // "window" property is false; the default here is true.
                            if (!session.getProperties()
                                    .getBoolean("window", true)) {

                                resetTime();
                                beginTime();
                            }
                        } catch (TalrorelException e) {
                            sessionPanel.processException(e);
                        }
                    } else {
                        session.abort();
                    }
                }
            }
        };
        new java.lang.Thread(open).start();
    }

    /**
     * Runs confirmExit on a new thread, so the modal dialog and the wait on sessionLock, which an
     * Open Session thread may hold, do not run on the event thread.
     */
    private void confirmExitOnOwnThread() {
        java.lang.Runnable exit = new java.lang.Runnable() {
            public void run() {
                confirmExit();
            }
        };
        new java.lang.Thread(exit).start();
    }

    /**
     * Exiting disconnects first, then ends the JVM with status 0. Answering No leaves everything
     * unchanged.
     */
    final void confirmExit() {
        synchronized (sessionLock) {
            beep(1);
            if ((JOptionPane.showConfirmDialog(this, new StringBuffer(
                "Are you sure you want to exit ").append(getProductName())
                .append("?").toString(), "Exit Program",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
                == JOptionPane.YES_OPTION) {
                // Unsaved profile changes are offered for saving, and the settings file (macro
                // buttons, key map) is written.
                if (profileManager != null) {
                    try {
                        profileManager.checkSaved();
                    } catch (TalrorelException e) {
                        sessionPanel.processException(e);
                        return;
                    }
                }
                try {
                    Settings.getInstance(this).save(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                disconnect();
                System.exit(0);
            }
        }
    }

    /**
     * Processes application-specific action commands. It is called before
     * the standard processing; returning true skips the standard
     * processing.
     * @see java.awt.event.ActionEvent#getActionCommand
     * @param event action event.
     * @return true if handled and false otherwise.
     */
    protected abstract boolean processAction(java.awt.event.ActionEvent event);

    public void actionPerformed(java.awt.event.ActionEvent event) {
        // Serializes action handling, so two commands never run this dispatch at once.
        synchronized (actionLock) {
            // The subclass sees every command first. Returning true overrides any standard command
            // below, including Exit.
            if (processAction(event)) {
                return; // handled by the subclass
            }
            for (SwingExtension extension : extensions) {
                if (extension.handleAction(event)) {
                    return; // handled by the extension
                }
            }
            String id = event.getActionCommand();
            // Menu items have no explicit action command, so Swing uses their caption as the
            // command. That is why prefix tests are used: "Open Session..." and the button's "Open
            // Session" both match, and "About <product>..." and the button's "About " both match
            // "About ".
            if (id.equals("Exit")) {
                confirmExitOnOwnThread();
            } else if (id.startsWith("About ")) {
                JOptionPane.showMessageDialog(this,
                    new StringBuffer("Talrorel ").append(productName)
                        .append(" Version ").append(version).append("\n")
                        .append("Copyright ").append("\u00a9")
                        .append(" 2005-2007 Talrorel\u2122 Software.\nAll Rights Reserved.\n")
                        .append("www.vendor.example")
                        .append("\nJava Version: ")
                        .append(System.getProperty("java.version"))
                        .append("\n\n").toString(), new StringBuffer("About Talrorel ")
                        .append(productName).toString(), JOptionPane.INFORMATION_MESSAGE,
                        icon);
            } else if (id.startsWith("Open Session")) {
                openSession();
            } else if (id.equals("Close Session")) {
                java.lang.Runnable close = new java.lang.Runnable() {
                    public void run() {
                        confirmDisconnect();
                    }
                };
                new java.lang.Thread(close).start();
            } else if (id.startsWith("Keyboard Mapping")) {
                showKeyboardMapping();
            } else if (id.equals("Slow")) {
                speed = SLOW_SPEED;
            } else if (id.equals("Medium")) {
                speed = MEDIUM_SPEED;
            } else if (id.equals("Fast")) {
                speed = FAST_SPEED;
            } else if (id.equals("Print")) {
                printScreen();
            } else if (id.equals("Copy")) {
                sessionPanel.copy();
            } else if (id.equals("Paste")) {
                sessionPanel.paste();
            } else if (id.equals("Pause")) {
                setPaused(!paused);
            } else if (profileManager != null && (id.endsWith(" Profile")
                    || id.startsWith("Open Profile") || id.startsWith("Save Profile As"))) {
                processProfile(id);
            }
        }
    }

    /**
     * Runs a profile menu command on its own thread, because its dialogs are modal.
     */
    private void processProfile(final String id) {
        java.lang.Runnable task = new java.lang.Runnable() {
            public void run() {
                try {
                    if (id.equals("New Profile")) {
                        profileManager.newProfile();
                    } else if (id.startsWith("Open Profile")) {
                        profileManager.openProfile();
                    } else if (id.startsWith("Save Profile As")) {
                        profileManager.saveProfileAs();
                    } else {
                        profileManager.saveProfile();
                    }
                } catch (TalrorelException e) {
                    sessionPanel.processException(e);
                }
            }
        };
        new java.lang.Thread(task).start();
    }

    /**
     * Printing only happens when interactive and connected. getPrintJob shows the print dialog on
     * the calling thread and returns null if it is cancelled. Rendering then happens on a separate
     * thread.
     */
    private void printScreen() {
        if (!interactive || !connected) {
            return;
        }
        final java.awt.PrintJob pj = getToolkit().getPrintJob(this,
            "Print Screen", null);
        java.lang.Runnable print = new java.lang.Runnable() {
            public void run() {
                if (pj == null) {
                    return;
                }
                java.awt.Graphics g = pj.getGraphics();
                if (g != null) {
                    sessionPanel.printScreen(g, pj.getPageDimension());
                    g.dispose();
                }
                pj.end();
            }
        };
        new java.lang.Thread(print).start();
    }

    private void showKeyboardMapping() {
        final JDialog dialog = new JDialog(this, "Keyboard Mapping", true);
        dialog.setResizable(false);
        JTextArea text = new JTextArea();
        text.setFont(TEXT_FONT);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new java.awt.Dimension(200, 100));
        JButton ok = new JButton("OK");
        ok.setFont(CONTROL_FONT);
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                dialog.setVisible(false);
            }
        });
        ok.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent event) {
                switch (event.getKeyCode()) {
                case java.awt.event.KeyEvent.VK_ENTER:
                case java.awt.event.KeyEvent.VK_ESCAPE:
                        dialog.setVisible(false);
                    event.consume();
                    break;
                default:
                    // NO OP
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(javax.swing.Box.createHorizontalGlue());
        buttons.add(ok);
        buttons.add(javax.swing.Box.createHorizontalGlue());
        text.setEditable(false);
        text.setBackground(buttons.getBackground());
        dialog.getContentPane().setLayout(new java.awt.BorderLayout());
        dialog.getContentPane().add(javax.swing.Box
            .createHorizontalStrut(5), java.awt.BorderLayout.EAST);
        dialog.getContentPane().add(javax.swing.Box
            .createHorizontalStrut(5), java.awt.BorderLayout.WEST);
        dialog.getContentPane().add(javax.swing.Box.createVerticalStrut(5),
            java.awt.BorderLayout.NORTH);
        dialog.getContentPane().add(scroll, java.awt.BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        java.awt.FontMetrics metrics = getFontMetrics(TEXT_FONT);
        int space = metrics.charWidth(' ');
        com.talrorel.util.LinkedHashMap map = sessionPanel.getKeyMap();
        java.util.Iterator<javax.swing.KeyStroke> iter = (java.util.Iterator<javax.swing.KeyStroke>)map.keySet().iterator();
        while (iter.hasNext()) {
            javax.swing.KeyStroke stroke = iter.next();
            final String key = String.valueOf(map.get(stroke));
            text.append(" ");
            text.append(key);
            // pad the key name to a common pixel width
            int length = metrics.stringWidth(key) + space;
            while (length < 105) {
                text.append(" ");
                length += space;
            }
            if (length < 84) {
                text.append("\t");
            }
            text.append("    ");
            text.append(java.awt.event.KeyEvent.getKeyModifiersText(stroke
                .getModifiers()));
            // A separating space follows only when there are modifiers, for example "Ctrl F1" but
            // plain "F1".
            if (stroke.getModifiers() != 0) {
                text.append(" ");
            }
            text.append(java.awt.event.KeyEvent.getKeyText(
                stroke.getKeyCode()));
            text.append("\n");
        }
        text.setCaretPosition(0);
        dialog.pack();
        // center
        java.awt.Point pl = getLocationOnScreen();
        java.awt.Dimension f = getSize();
        java.awt.Dimension d = dialog.getSize();
        dialog.setLocation(pl.x + (f.width - d.width) / 2, pl.y + (f.height
            - d.height) / 2);
        // Focus goes to OK so the Enter and Escape key listener works at once. The modal
        // setVisible below blocks until the dialog is hidden.
        ok.grabFocus();
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Closes the session panel and resets the connected, locked and
     * insert labels. The window is disposed if the "window" property is
     * set.
     */
    public void close() {
        sessionPanel.close();
        setConnected(false);
        checkLocked();
        checkInsert();
        // The window is disposed only when the "window" property is true; the default here is
        // false.
        if (session.getProperties().getBoolean("window", false)) {
            setVisible(false);
            dispose();
        }
    }

    protected void finalize() {
        session = null;
        setVisible(false);
        dispose();
    }
}
