/*
 * Provides the Swing window for a 3270 session: it creates the session and screen panel, picks the
 * status-bar components, and before opening the session can show a modal dialog that edits the
 * session's connection properties. connect() fills that dialog from the session's Key properties,
 * waits until OK, Enter, Cancel or the close box hides it, checks the fields, writes them back
 * under the keys it read, and then opens the session. The cancelled flag is set by the dialog's
 * listeners and read by connect() after the dialog returns, each time while holding dialogLock.
 * main() starts the emulator as an application, and KeyFileFilter limits the key file chooser to
 * .p12 files and folders.
 */
package com.talrorel.ui;

import com.talrorel.Emulator3270;
import com.talrorel.Session;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.Key;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Extension of {@link AbstractSwing} intended for a 3270 session. This
 * class implements the {@link #main(String[])} method so that it
 * can be run as a Java application.
 * 
 * 
 */
public class Swing3270 extends AbstractSwing {

    /**
     * Object on which to lock the cancelled flag
     */
    final Object dialogLock = new Object(); // locks cancelled flag

    /**
     * Array of 3270 supported terminal types
     */
    protected final static String[] TERMINALS = { "IBM-3278-2 (24x80)", "IBM-3278-3 (32x80)", "IBM-3278-4 (43x80)", "IBM-3278-5 (27x132)", "IBM-3279-2 (24x80)", "IBM-3279-3 (32x80)", "IBM-3279-4 (43x80)", "IBM-3279-5 (27x132)", "IBM-3277-2 (24x80)", };

    /**
     * Highest index in {@link #TERMINALS} of a terminal that supports TN3270E
     */
    protected final static int MAX_TN3270E = 7; // IBM-3277-2 does not support TN3270E

    /**
     * Indicates if connection attempt is cancelled
     */
    boolean cancelled; // true if connection attempt cancelled

    /**
     * Class for use with {@link #main(String[])} method
     */
    static Class mainClass; // class for use with Swing3270.main(String[])

    /**
     * Creates new instance of class.
     */
    public Swing3270() {

    }

    /**
     * Creates a new instance of class associated with named user.
     * 
     * @param user name of user
     */
    protected Swing3270(String user) throws TalrorelException {
        super(user);
    }

    /**
     * Creates a new instance of class associated with named user. Intended to be called
     * by {@link #main(String[])} method.
     * 
     * @param user name of user; can also be a {@link Class} instance
     */
    protected Swing3270(Object user) throws TalrorelException {
        // Accepts either a user name or a Class object; main() passes the Class unless the
        // user-name flag is given.
        super(user);
    }

    /**
     * Creates a new instance of this class with the specified session.
     * 
     * @param session session to attach
     */
    public Swing3270(Emulator3270 session) throws TalrorelException {
        super(session);
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#createSession(java.lang.String)
     */
    @Override
    protected Session createSession(String user) throws TalrorelException {
        // The "window" property is set on the new session's properties before the session is
        // returned, so it is already present when any later code reads the properties.
        Session session = new Emulator3270(user);
        session.getProperties().setProperty("window", Key.WINDOW_SETTING);
        return session;
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#createPanel()
     */
    @Override
    protected ScreenPanel createPanel() throws TalrorelException {
        return new SwingScreenPanel(this);
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#addMenu(javax.swing.JMenu)
     */
    @Override
    protected JMenu addMenu(JMenu menu) {
        // Returns null whatever menu is passed in; this class adds no menu of its own.
        return null;
    }

    /*
     * @see
     * com.talrorel.ui.AbstractSwing#addMenuItem(javax.swing.JMenuItem)
     */
    @Override
    protected JMenuItem addMenuItem(JMenuItem menuItem) {
        return null;
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#addUserComponent(int)
     */
    @Override
    protected JComponent addUserComponent(int position) {
        // Only positions 0, 1 and 2 are handled; any other position falls through the switch and
        // returns null. In development mode, slot 0 shows time and slot 2 shows pause; otherwise
        // slot 0 shows the cursor and slot 2 is empty.
        JComponent component = null;
        switch (position) {
            case 0:
                if (isDevelopment()) {
                    component = getTimeComponent();
                } else {
                    component = getCursorComponent();
                }
                break;
            case 1:
                component = createEmptyComponent();
                break;
            case 2:
                if (isDevelopment()) {
                    component = getPauseComponent();
                } else {
                    component = createEmptyComponent();
                }
                break;
        }
        return component;
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#addButton(javax.swing.JButton)
     */
    @Override
    protected JButton addButton(JButton buttonToAdd) {
        return null;
    }

    /*
     * @see com.talrorel.ui.AbstractSwing#connect()
     */
    @Override
    protected boolean connect() {
        // Stays false unless getSession().open() returns without throwing; each early return below
        // also reports false.
        boolean success = false;
        try {
            Key key = getSession().getProperties();
            // When connectDialog is false, the whole dialog is skipped and the session opens with
            // the properties already stored.
            if (key.getBoolean("connectDialog", true)) {
                // The flag is reset before the dialog is built so that a cancel from an earlier
                // connect() does not abort this one.
                synchronized (this.dialogLock) {
                    this.cancelled = false;
                }
                // The dialog is modal, so setVisible(true) further down blocks this method until
                // one of the listeners hides the dialog.
                final JDialog dialog = new JDialog(this, "Open Session", true);
                dialog.getContentPane().setLayout(new BorderLayout());
                dialog.setResizable(false);
                // The default close action is disabled so that the window listener below handles
                // closing, and closing counts as a cancel.
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent event) {
                        synchronized (Swing3270.this.dialogLock) {
                            Swing3270.this.cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                // Pressing Enter in any field this listener is attached to hides the dialog
                // without setting cancelled, which makes Enter act like OK. It is attached to the
                // OK button and the text fields, but not to the check boxes or the combo box.
                KeyAdapter keyListener = new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                            dialog.setVisible(false);
                        }
                    }
                };
                JButton okButton = new JButton("OK");
                okButton.setFont(Swing3270.CONTROL_FONT);
                okButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        dialog.setVisible(false);
                    }
                });
                okButton.addKeyListener(keyListener);
                JButton cancelButton = new JButton("Cancel");
                cancelButton.setFont(Swing3270.CONTROL_FONT);
                cancelButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        synchronized (Swing3270.this.dialogLock) {
                            Swing3270.this.cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                JPanel buttonPanel = new JPanel();
                buttonPanel.add(Box.createHorizontalGlue());
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                buttonPanel.add(Box.createHorizontalGlue());
                dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                JPanel dialogPanel = new JPanel();
                // The grid has 9 rows of 2 cells. Row 1 holds two glue spacers, and the 8 label
                // and field pairs that follow fill the other rows: host, port, TN3270E, device,
                // SSL, key file, key password and terminal.
                dialogPanel.setLayout(new GridLayout(9, 2));
                dialogPanel.add(Box.createHorizontalGlue());
                dialogPanel.add(Box.createHorizontalGlue());
                JLabel hostLabel = new JLabel("Host:");
                hostLabel.setFont(Swing3270.CONTROL_FONT);
                hostLabel.setForeground(Color.black);
                dialogPanel.add(hostLabel);
                final JTextField hostText = new JTextField();
                hostText.setFont(Swing3270.TEXT_FONT);
                // The preferred width is forced to 50. The device, key file and password fields
                // later copy this size, and the combo box reuses it with a different width and
                // height.
                Dimension dimension = hostText.getPreferredSize();
                dimension.width = 50;
                hostText.setPreferredSize(dimension);
                hostText.setText(key.getProperty("talrorel.host", ""));
                hostText.addKeyListener(keyListener);
                dialogPanel.add(hostText);
                JLabel portLabel = new JLabel("Port:");
                portLabel.setFont(Swing3270.CONTROL_FONT);
                portLabel.setForeground(Color.black);
                dialogPanel.add(portLabel);
                JPanel portPanel = new JPanel();
                // GridLayout ignores the column count when rows is nonzero. With the field and two
                // glue spacers, this gives 3 equal columns, so the port field takes one third of
                // the cell.
                portPanel.setLayout(new GridLayout(1, 1));
                final JTextField portText = new JTextField();
                portText.setFont(Swing3270.TEXT_FONT);
                portText.setText(key.getProperty("talrorel.port", "23"));
                portText.addKeyListener(keyListener);
                portPanel.add(portText);
                portPanel.add(Box.createHorizontalGlue());
                portPanel.add(Box.createHorizontalGlue());
                dialogPanel.add(portPanel);
                // TN3270E
                JLabel tn3270eLabel = new JLabel("TN3270E:");
                tn3270eLabel.setFont(Swing3270.CONTROL_FONT);
                tn3270eLabel.setForeground(Color.black);
                dialogPanel.add(tn3270eLabel);
                final JCheckBox tn3270eCheckBox = new JCheckBox();
                tn3270eCheckBox.setBorder(null);
                // The stored terminal is uppercased and any trailing -E is removed, and in that
                // case the TN3270E box starts ticked. The remaining name is later matched against
                // the TERMINALS entries.
                String terminalName = key.getProperty("talrorel.terminal", "").toUpperCase();
                if (terminalName.endsWith("-E")) {
                    terminalName = terminalName.substring(0, terminalName.length() - 2);
                    tn3270eCheckBox.setSelected(true);
                }
                dialogPanel.add(tn3270eCheckBox);
                // end: TN3270E
                // Device/LU Name
                boolean rfc1646 = key.getBoolean("talrorel.rfc1646", false);
                JLabel deviceLabel = new JLabel("Device/LU Name:");
                deviceLabel.setFont(Swing3270.CONTROL_FONT);
                deviceLabel.setForeground(Color.black);
                dialogPanel.add(deviceLabel);
                final JTextField deviceText = new JTextField();
                deviceText.setFont(Swing3270.TEXT_FONT);
                deviceText.setPreferredSize(hostText.getPreferredSize());
                deviceText.setEnabled(rfc1646 || tn3270eCheckBox.isSelected());
                deviceText.setText(key.getProperty("deviceName", ""));
                deviceText.addKeyListener(keyListener);
                dialogPanel.add(deviceText);
                if (!rfc1646) {
                    tn3270eCheckBox.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            deviceText.setEnabled(tn3270eCheckBox.isSelected());
                        }
                    });
                }
                // end: Device/LU Name
                // SSL
                JLabel sslLabel = new JLabel("SSL:");
                sslLabel.setFont(Swing3270.CONTROL_FONT);
                sslLabel.setForeground(Color.black);
                dialogPanel.add(sslLabel);
                final JCheckBox sslCheckBox = new JCheckBox();
                sslCheckBox.setBorder(null);
                // A true SSL property ticks the box and overwrites the port text with 992,
                // replacing any stored port.
                if (key.getBoolean("talrorel.ssl", false)) {
                    sslCheckBox.setSelected(true);
                    portText.setText("992");
                }
                dialogPanel.add(sslCheckBox);
                JLabel keyLabel = new JLabel("SSL Key File:");
                keyLabel.setFont(Swing3270.CONTROL_FONT);
                keyLabel.setForeground(Color.black);
                dialogPanel.add(keyLabel);
                final JTextField sslKeyText = new JTextField();
                sslKeyText.setFont(Swing3270.TEXT_FONT);
                sslKeyText.setPreferredSize(hostText.getPreferredSize());
                // The key file field, the Select button and the password field are enabled only
                // while SSL is ticked, both at start and in the SSL listener below.
                sslKeyText.setEnabled(sslCheckBox.isSelected());
                sslKeyText.setText(key.getProperty("talrorel.ssl.keyFile", ""));
                sslKeyText.addKeyListener(keyListener);
                final JPanel fpanel = new JPanel();
                fpanel.setLayout(new BorderLayout());
                final JButton selectButton = new JButton("Select");
                selectButton.setEnabled(sslCheckBox.isSelected());
                selectButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // The chooser starts in the current directory and adds the .p12 filter.
                        // When the user approves, the field receives the canonical path; if
                        // getting that path throws an IOException, the field keeps its old text.
                        JFileChooser fileChooser = new JFileChooser(".");
                        fileChooser.setDialogTitle("Select a Key File");
                        fileChooser.addChoosableFileFilter(new KeyFileFilter(Swing3270.this));
                        fileChooser.setApproveButtonText("Select");
                        fileChooser.setApproveButtonToolTipText("Selects a key file");
                        int returnVal = fileChooser.showOpenDialog(Swing3270.this);
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            try {
                                sslKeyText.setText(fileChooser.getSelectedFile().getCanonicalPath());
                            } catch (IOException ie) {
                            }
                        }
                    }
                });
                selectButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
                fpanel.add(selectButton, BorderLayout.EAST);
                fpanel.add(sslKeyText, BorderLayout.CENTER);
                dialogPanel.add(fpanel);
                // SSL Password
                JLabel keyPasswordLabel = new JLabel("SSL Key Password:");
                keyPasswordLabel.setFont(Swing3270.CONTROL_FONT);
                keyPasswordLabel.setForeground(Color.black);
                dialogPanel.add(keyPasswordLabel);
                final JPasswordField sslPasswordText = new JPasswordField();
                sslPasswordText.setFont(Swing3270.TEXT_FONT);
                sslPasswordText.setPreferredSize(hostText.getPreferredSize());
                sslPasswordText.setEnabled(sslCheckBox.isSelected());
                sslPasswordText.setText(key.getProperty("talrorel.ssl.keyPassword", ""));
                sslPasswordText.addKeyListener(keyListener);
                dialogPanel.add(sslPasswordText);
                // Ticking or unticking SSL resets the port text to 992 or 23, discarding any port
                // the user typed.
                sslCheckBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        String port = "23";
                        if (sslCheckBox.isSelected()) {
                            port = "992";
                        }
                        sslKeyText.setEnabled(sslCheckBox.isSelected());
                        sslPasswordText.setEnabled(sslCheckBox.isSelected());
                        selectButton.setEnabled(sslCheckBox.isSelected());
                        portText.setText(port);
                    }
                });
                // end: SSL
                int n = 0;
                for (int i = 0; i < Swing3270.TERMINALS.length; i++) {
                    if (Swing3270.TERMINALS[i].startsWith(terminalName)) {
                        n = i;
                        break;
                    }
                }
                JLabel terminalLabel = new JLabel("Terminal:");
                terminalLabel.setFont(Swing3270.CONTROL_FONT);
                terminalLabel.setForeground(Color.black);
                dialogPanel.add(terminalLabel);
                final JComboBox combo = new JComboBox(Swing3270.TERMINALS);
                combo.setFont(Swing3270.CONTROL_FONT);
                // Index 8, the last entry, is the only index above MAX_TN3270E. Choosing it
                // unticks and disables the TN3270E box and sets the device field back to the
                // rfc1646 setting. Lower indexes only re-enable the box and do not tick it.
                combo.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        if (combo.getSelectedIndex() > Swing3270.MAX_TN3270E) {
                            tn3270eCheckBox.setSelected(false);
                            tn3270eCheckBox.setEnabled(false);
                            deviceText.setEnabled(rfc1646);
                        } else {
                            tn3270eCheckBox.setEnabled(true);
                        }
                    }
                });
                // The listener is added before the selection is set, so it also runs for the
                // initial choice and applies the TN3270E rule to it.
                combo.setSelectedIndex(n);
                dimension = hostText.getPreferredSize();
                dimension.height += 2;
                // The combo box is 145 wide and 2 taller than the host field's preferred size. Its
                // minimum is set the same so the layout does not shrink it.
                dimension.width = 145;
                combo.setPreferredSize(dimension);
                combo.setMinimumSize(combo.getPreferredSize());
                dialogPanel.add(combo);
                JPanel mainPanel = new JPanel();
                mainPanel.setLayout(new BorderLayout());
                mainPanel.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
                mainPanel.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
                mainPanel.add(dialogPanel, BorderLayout.CENTER);
                dialog.getContentPane().add(mainPanel, BorderLayout.NORTH);
                JRadioButton slow = new JRadioButton("Slow");
                slow.setFont(Swing3270.CONTROL_FONT);
                // Each radio button starts selected only when getSpeed() equals its value of 2000,
                // 1000 or 100. Clicks are passed to this window as the ActionListener, and
                // connect() itself stores no speed.
                slow.setSelected(getSpeed() == 2000);
                slow.addActionListener(this);
                JRadioButton medium = new JRadioButton("Medium");
                medium.setFont(Swing3270.CONTROL_FONT);
                medium.setSelected(getSpeed() == 1000);
                medium.addActionListener(this);
                JRadioButton fast = new JRadioButton("Fast");
                fast.setFont(Swing3270.CONTROL_FONT);
                fast.setSelected(getSpeed() == 100);
                fast.addActionListener(this);
                ButtonGroup group = new ButtonGroup();
                group.add(slow);
                group.add(medium);
                group.add(fast);
                JPanel speedPanel = new JPanel();
                JLabel updateSpeedLabel = new JLabel("  Update Speed:  ");
                updateSpeedLabel.setForeground(Color.black);
                speedPanel.add(updateSpeedLabel);
                JPanel radioPanel = new JPanel();
                radioPanel.add(slow);
                radioPanel.add(medium);
                radioPanel.add(fast);
                speedPanel.add(radioPanel);
                dialog.getContentPane().add(speedPanel, BorderLayout.CENTER);
                dialog.pack();
                dialog.setLocationRelativeTo(this);
                // Focus is put on OK so that Enter, through keyListener, or Space confirms at
                // once. setVisible(true) blocks until the dialog is hidden, and then dispose()
                // releases it.
                okButton.grabFocus();
                dialog.setVisible(true);
                dialog.dispose();
                synchronized (this.dialogLock) {
                    // Cancel and the close box both set this flag. In that case nothing typed in
                    // the dialog is saved and the session is not opened.
                    if (this.cancelled) {
                        return false;
                    }
                }
                String s = hostText.getText().trim();
                // A blank host or port, after trimming, beeps, shows an error and returns false
                // before any property is written.
                if (s.equals("")) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, "Host not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                }
                s = portText.getText().trim();
                if (s.equals("")) {
                    beep(1);
                    JOptionPane.showMessageDialog(this, "Port not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                    return false;
                }
                // With SSL ticked, the key file and the password must both be blank or both be
                // filled. One without the other is rejected, and neither check runs when SSL is
                // off.
                if (sslCheckBox.isSelected()) {
                    s = sslKeyText.getText().trim();
                    if (s.equals("") && sslPasswordText.getPassword().length != 0) {
                        beep(1);
                        JOptionPane.showMessageDialog(this, "Key File not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                        return false;
                    } else if (!s.equals("") && sslPasswordText.getPassword().length == 0) {
                        beep(1);
                        JOptionPane.showMessageDialog(this, "Key Password not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
                        return false;
                    }
                }
                // Properties are written only after every check passes, and they go under the same
                // keys that filled the dialog. Host, port and device are stored trimmed.
                key.setProperty("talrorel.host", hostText.getText().trim());
                key.setProperty("talrorel.port", portText.getText().trim());
                // Device/LU Name
                key.setProperty("deviceName", deviceText.getText().trim());
                // SSL
                key.setProperty("talrorel.ssl", String.valueOf(sslCheckBox.isSelected()));
                // Stored under the keys read to fill the dialog. The key file text is not trimmed
                // here.
                key.setProperty("talrorel.ssl.keyFile", sslKeyText.getText());
                key.setProperty("talrorel.ssl.keyPassword", new String(sslPasswordText.getPassword()));
                // end: SSL
                s = (String) combo.getSelectedItem();
                s = s.substring(0, s.indexOf(" "));
                if (tn3270eCheckBox.isSelected()) {
                    s += "-E";
                }
                key.setProperty("talrorel.terminal", s);
            }
            // Runs whether or not the dialog was shown. A TalrorelException from here or from the
            // property code is shown in the screen panel, and false is returned.
            getSession().open();
            success = true;
        } catch (TalrorelException je) {
            getPanel().showException(je);
        }
        return success;
    }

    /*
     * @see
     * com.talrorel.ui.AbstractSwing#processAction(java.awt.event.ActionEvent)
     */
    @Override
    protected boolean processAction(ActionEvent action) {
        // Reports every action as not handled by this subclass.
        return false;
    }

    /**
     * Starts the terminal emulator as an application with the following command
     * line arguments:
     *
     * <p/>
     * <ul>
     * <li><code>-jagacyuser</code> (optional) - if specified, the emulator is
     * created for the current user name; otherwise for this class</li>
     * </ul>
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            // mainClass keeps the Class after the first lookup, so later calls skip Class.forName.
            // A missing class is rethrown as NoClassDefFoundError.
            Class clazz = Swing3270.mainClass;
            if (clazz == null) {
                try {
                    clazz = Class.forName("com.talrorel.ui.Swing3270");
                } catch (ClassNotFoundException cnfe) {
                    throw new NoClassDefFoundError(cnfe.getMessage());
                }
                Swing3270.mainClass = clazz;
            }
            // By default the emulator is created for the Class object. Only a first argument equal
            // to the flag, ignoring case, switches to the user.name system property; any other
            // arguments are ignored.
            Object user = clazz;
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("-jagacyuser")) {
                    user = System.getProperty("user.name");
                }
            }
            new Swing3270(user);
        } catch (TalrorelException je) {
            // On failure, a throwaway instance built with the no-argument constructor shows the
            // message. The exceptions are then printed and the JVM exits with status 1.
            AbstractSwing.notify(new Swing3270(), 0, "Talrorel 3270 Error", je.getMessage() + "\n");
            AbstractSwing.printExceptions(je);
            System.exit(1);
        }
    }

    /**
     * Provides filter for key files.
     */
    static class KeyFileFilter extends FileFilter {

        final Swing3270 swing;

    	/**
         * Creates new instance of class.
         * 
         * @param swing framework
    	 */
        KeyFileFilter(Swing3270 swing) {
            this.swing = swing;
        }

        /*
         * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
         */
        public boolean accept(File file) {
            // Accepts names ending in .p12, a case-sensitive check, and any directory so the user
            // can browse through folders. Every other file is hidden.
            if (!file.getName().endsWith(".p12")) {
                if (!file.isDirectory()) {
                    return false;
                }
            }
            return true;
        }

        /*
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() {
            // This text is what the chooser shows for the filter.
            return "*.p12";
        }
    }
}
