/*
 * Runs a VT terminal client in a Swing window on top of AbstractSwing, supplying a VtSession, a
 * VtTerminalPanel and the status-bar components for each slot. Before the session opens, connect
 * builds a modal dialog prefilled from the session properties and waits until OK, Enter, Cancel or
 * the close box hides it. It then validates the fields, writes them back as properties, and calls
 * open on the session. The lock field guards the cancelled flag, which the dialog's listeners and
 * connect share. Terminal choice and row count are tied: only entries from index MIN_VT220 onward
 * may use more than 24 rows.
 */
package com.talrorel.ui;

import com.talrorel.Session;
import com.talrorel.VtSession;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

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

public class SwingVt extends AbstractSwing {
    /**
     * Monitor for the cancelled flag; connect and the dialog's close and Cancel handlers all take
     * it before touching that flag.
     */
    final Object lock;
    /**
     * Terminal names offered in the dialog. Their order matters: only the entries at index
     * MIN_VT220 and above (VT220, DEC-VT220) are allowed extra rows.
     */
    protected static final String[] TERMINALS;
    /**
     * Index into TERMINALS of the first VT220-class entry; lower indices lock the rows spinner at
     * MIN_ROWS.
     */
    protected static final int MIN_VT220 = 4;
    protected static final int MIN_ROWS = 24;
    /**
     * Upper bound for the rows spinner and for the row check after the dialog; MIN_ROWS is both
     * the lower bound and the forced value for pre-VT220 terminals.
     */
    protected static final int MAX_ROWS = 51;
    /**
     * True once the dialog was dismissed by Cancel or the close box. It is reset to false each
     * time connect shows the dialog, and read only after the modal dialog returns.
     */
    boolean cancelled;

    // Expands backslash escape sequences (b, f, n, r, t, backslash and u followed by four hex digits).
    private String unescape(String source) {
        // Null passes through as null; a string with no backslash is returned as the same instance
        // without copying.
        if (source == null) {
            return null;
        }
        else {
            char[] ca;
            int ix;
            int bx;
            int rl;
            StringBuffer sb;
            // bx holds the position of the current backslash and ix the start of text not yet
            // copied. Each pass copies the run before bx, then handles one escape; for example
            // a\tb, typed as four characters, gives a, a tab and b.
            if ((bx = source.indexOf('\\')) != -1) {
                ix = 0;
                ca = source.toCharArray();
                rl = source.length();
                sb = new StringBuffer(rl);
                do {
                    sb.append(ca, ix, bx - ix);
                    // Moves both indices past the backslash so ca[bx] is the escape letter; each
                    // case then advances ix past what it consumed.
                    ix = ++bx;
                    if (bx < rl) {
                        switch (ca[bx]) {
                            case 'b':
                                sb.append('\b');
                                ++ix;
                                break;
                            case 'f':
                                sb.append('\f');
                                ++ix;
                                break;
                            case 'n':
                                sb.append('\n');
                                ++ix;
                                break;
                            case 'r':
                                sb.append('\r');
                                ++ix;
                                break;
                            case 't':
                                sb.append('\t');
                                ++ix;
                                break;
                            case '\\':
                                sb.append('\\');
                                ++ix;
                                break;
                            case 'u':
                                ++ix;
                                // ix already points past the u, so the four hex digits are ix to
                                // ix+4. Without them the backslash and u are kept as typed.
                                try {
                                    sb.append((char)Integer.parseInt(source.substring(ix, ix + 4), 16));
                                    ix += 4;
                                }
                                catch (IndexOutOfBoundsException | NumberFormatException e) {
                                    sb.append("\\u");
                                }
                                break;
                            // Unknown escapes such as \q are kept unchanged, backslash included,
                            // so only the listed letters are translated.
                            default:
                                sb.append('\\');
                                sb.append(ca[bx]);
                                ++ix;
                                break;
                        }
                    }
                    else {
                        // A backslash at the very end has no letter to pair with, so it is kept
                        // literally and the loop stops.
                        sb.append('\\');
                        break;
                    }
                } while ((bx = source.indexOf('\\', ix)) != -1);
                // Copies the text after the last handled escape; when the loop ended on a trailing
                // backslash, ix equals rl and nothing more is added.
                sb.append(ca, ix, rl - ix);
                source = sb.toString();
            }
            return source;
        }
    }

    /**
     * Shows the "Open Session" dialog unless the connectDialog property is false, writes the
     * accepted values back into the session properties, then opens the session. Returns false on
     * cancel, on failed validation, or when the session throws a TalrorelException, which is passed
     * to the panel's error handler.
     */
    protected boolean connect() {
        // Stays true unless the SSL check finds a key file without a password; it is only read
        // inside that check.
        boolean keyPassword = true;
        try {
            final TalrorelProperties props = this.getSession().getProperties();
            // With connectDialog=false the dialog is skipped and the session opens with whatever
            // properties it already holds.
            if (props.getBoolean("connectDialog", true)) {
                synchronized (this.lock) {
                    // Cleared before the dialog exists so a cancel from an earlier call cannot
                    // abort this one.
                    this.cancelled = false;
                }
                // Modal, so setVisible(true) further down does not return until one of the
                // handlers hides the dialog.
                final JDialog dialog = new JDialog(this, "Open Session", true);
                dialog.getContentPane().setLayout(new BorderLayout());
                dialog.setResizable(false);
                // The close box is handled by the listener below instead of by a default close, so
                // closing counts as a cancel rather than an OK.
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(final WindowEvent event) {
                        synchronized (SwingVt.this.lock) {
                            SwingVt.this.cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                // Enter in any field or on OK just hides the dialog without touching cancelled, so
                // it is treated exactly like OK.
                final KeyAdapter enterKeyListener = new KeyAdapter() {
                    public void keyPressed(final KeyEvent ke) {
                        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                            dialog.setVisible(false);
                        }
                    }
                };
                final JButton okButton = new JButton("OK");
                okButton.setFont(AbstractSwing.CONTROL_FONT);
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        dialog.setVisible(false);
                    }
                });
                okButton.addKeyListener(enterKeyListener);
                final JButton cancelButton = new JButton("Cancel");
                cancelButton.setFont(AbstractSwing.CONTROL_FONT);
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        synchronized (SwingVt.this.lock) {
                            SwingVt.this.cancelled = true;
                            dialog.setVisible(false);
                        }
                    }
                });
                final JPanel buttonPanel = new JPanel();
                buttonPanel.add(Box.createHorizontalGlue());
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                buttonPanel.add(Box.createHorizontalGlue());
                dialog.getContentPane().add(buttonPanel, "South");
                final JPanel fieldPanel = new JPanel();
                // 11 rows by 2 columns: a blank spacer row, then a label and a control each for
                // host, port, answerback, newline mode, autowrap, SSL, key file, key password,
                // rows and terminal, added in that order.
                fieldPanel.setLayout(new GridLayout(11, 2));
                fieldPanel.add(Box.createHorizontalGlue());
                fieldPanel.add(Box.createHorizontalGlue());
                final JLabel hostLabel = new JLabel("Host:");
                hostLabel.setFont(AbstractSwing.CONTROL_FONT);
                hostLabel.setForeground(Color.black);
                fieldPanel.add(hostLabel);
                final JTextField hostField = new JTextField();
                hostField.setText(props.getProperty("talrorel.host", ""));
                hostField.setFont(AbstractSwing.TEXT_FONT);
                hostField.addKeyListener(enterKeyListener);
                fieldPanel.add(hostField);
                final JLabel portLabel = new JLabel("Port:");
                portLabel.setFont(AbstractSwing.CONTROL_FONT);
                portLabel.setForeground(Color.black);
                fieldPanel.add(portLabel);
                final JPanel portPanel = new JPanel();
                portPanel.setLayout(new GridLayout(1, 1));
                final JTextField portField = new JTextField();
                portField.setFont(AbstractSwing.TEXT_FONT);
                // Falls back to DEFAULT_PORT when talrorel.port is absent; the SSL block below may
                // overwrite it.
                portField.setText(props.getProperty("talrorel.port", DEFAULT_PORT));
                portField.addKeyListener(enterKeyListener);
                portPanel.add(portField);
                portPanel.add(Box.createHorizontalGlue());
                portPanel.add(Box.createHorizontalGlue());
                fieldPanel.add(portPanel);
                final JLabel answerbackLabel = new JLabel("Answerback:");
                answerbackLabel.setFont(AbstractSwing.CONTROL_FONT);
                answerbackLabel.setForeground(Color.black);
                fieldPanel.add(answerbackLabel);
                final JTextField answerbackField = new JTextField();
                answerbackField.setFont(AbstractSwing.TEXT_FONT);
                answerbackField.setPreferredSize(hostField.getPreferredSize());
                answerbackField.setText(props.getProperty("answerback", ""));
                answerbackField.addKeyListener(enterKeyListener);
                fieldPanel.add(answerbackField);
                final JLabel newlineModeLabel = new JLabel("Newline Mode:");
                newlineModeLabel.setFont(AbstractSwing.CONTROL_FONT);
                newlineModeLabel.setForeground(Color.black);
                fieldPanel.add(newlineModeLabel);
                final JCheckBox newlineCheckBox = new JCheckBox();
                newlineCheckBox.setBorder(null);
                newlineCheckBox.setSelected(props.getBoolean("newlineMode", false));
                fieldPanel.add(newlineCheckBox);
                final JLabel autowrapLabel = new JLabel("Autowrap:");
                autowrapLabel.setFont(AbstractSwing.CONTROL_FONT);
                autowrapLabel.setForeground(Color.black);
                fieldPanel.add(autowrapLabel);
                final JCheckBox autowrapCheckBox = new JCheckBox();
                autowrapCheckBox.setBorder(null);
                autowrapCheckBox.setSelected(props.getBoolean("autowrap", true));
                fieldPanel.add(autowrapCheckBox);
                final JLabel sslLabel = new JLabel("SSL:");
                sslLabel.setFont(AbstractSwing.CONTROL_FONT);
                sslLabel.setForeground(Color.black);
                fieldPanel.add(sslLabel);
                final JCheckBox sslCheckBox = new JCheckBox();
                sslCheckBox.setBorder(null);
                // A stored talrorel.ssl=true replaces whatever port was loaded with
                // DEFAULT_SSL_PORT, so a stored talrorel.port is not shown when SSL is on.
                if (props.getBoolean("talrorel.ssl", false)) {
                    sslCheckBox.setSelected(true);
                    portField.setText(DEFAULT_SSL_PORT);
                }
                fieldPanel.add(sslCheckBox);
                final JLabel sslKeyLabel = new JLabel("SSL Key File:");
                sslKeyLabel.setFont(AbstractSwing.CONTROL_FONT);
                sslKeyLabel.setForeground(Color.black);
                fieldPanel.add(sslKeyLabel);
                final JTextField sslKeyField = new JTextField();
                sslKeyField.setFont(AbstractSwing.TEXT_FONT);
                sslKeyField.setPreferredSize(hostField.getPreferredSize());
                // The key file, its Select button and the password start enabled only when SSL is
                // checked; the checkbox listener below keeps them in step.
                sslKeyField.setEnabled(sslCheckBox.isSelected());
                sslKeyField.setText(props.getProperty("talrorel.ssl.keyFile", ""));
                sslKeyField.addKeyListener(enterKeyListener);
                final JPanel sslKeyPanel = new JPanel();
                sslKeyPanel.setLayout(new BorderLayout());
                final JButton selectButton = new JButton("Select");
                selectButton.setEnabled(sslCheckBox.isSelected());
                selectButton.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        // The chooser opens in the current working directory with the key-file
                        // filter. On approval the canonical path replaces the field text; if
                        // resolving it throws, the field keeps its old text.
                        final JFileChooser fc = new JFileChooser(".");
                        fc.setDialogTitle("Select a Key File");
                        fc.addChoosableFileFilter(new KeyFileFilter(SwingVt.this));
                        fc.setApproveButtonText("Select");
                        fc.setApproveButtonToolTipText("Selects a key file");
                        if (fc.showOpenDialog(SwingVt.this) == JFileChooser.APPROVE_OPTION) {
                            try {
                                sslKeyField.setText(fc.getSelectedFile().getCanonicalPath());
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
                selectButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
                sslKeyPanel.add(selectButton, "East");
                sslKeyPanel.add(sslKeyField, "Center");
                fieldPanel.add(sslKeyPanel);
                final JLabel sslKeyPasswordLabel = new JLabel("SSL Key Password:");
                sslKeyPasswordLabel.setFont(AbstractSwing.CONTROL_FONT);
                sslKeyPasswordLabel.setForeground(Color.black);
                fieldPanel.add(sslKeyPasswordLabel);
                final JPasswordField sslKeyPasswordField = new JPasswordField();
                sslKeyPasswordField.setFont(AbstractSwing.TEXT_FONT);
                sslKeyPasswordField.setPreferredSize(hostField.getPreferredSize());
                sslKeyPasswordField.setEnabled(sslCheckBox.isSelected());
                sslKeyPasswordField.setText(props.getProperty("talrorel.ssl.keyPassword", ""));
                sslKeyPasswordField.addKeyListener(enterKeyListener);
                fieldPanel.add(sslKeyPasswordField);
                // Toggling SSL enables or disables the key controls and resets the port to the
                // matching default, replacing any port the user typed.
                sslCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        String port = DEFAULT_PORT;
                        if (sslCheckBox.isSelected()) {
                            port = DEFAULT_SSL_PORT;
                        }
                        sslKeyField.setEnabled(sslCheckBox.isSelected());
                        sslKeyPasswordField.setEnabled(sslCheckBox.isSelected());
                        selectButton.setEnabled(sslCheckBox.isSelected());
                        portField.setText(port);
                    }
                });
                // Picks the first TERMINALS entry that starts with the stored name, uppercased.
                // For example, vt2 gives index 4 (VT220) and dec gives 1 (DEC-VT100); an absent or
                // unmatched name ends at 0 (VT100).
                String property = props.getProperty("talrorel.terminal", "").toUpperCase();
                int ix = 0;
                int i = 0;
                while (i < SwingVt.TERMINALS.length) {
                    if (SwingVt.TERMINALS[i].startsWith(property)) {
                        ix = i;
                        break;
                    }
                    ++i;
                }
                final JLabel rowsLabel = new JLabel("Rows:");
                rowsLabel.setFont(AbstractSwing.CONTROL_FONT);
                rowsLabel.setForeground(Color.black);
                fieldPanel.add(rowsLabel);
                int rows = props.getInt("talrorel.rows", 24);
                // Stored rows below 24, or any terminal before VT220, fall back to MIN_ROWS; for
                // example, 40 rows with ANSI (index 2) becomes 24. Values above MAX_ROWS are not
                // changed here and are checked after the dialog closes.
                if (rows < MIN_ROWS || ix < MIN_VT220) {
                    rows = MIN_ROWS;
                }
                final NumberSpinner rowsSpinner = new NumberSpinner(rows, MIN_ROWS, MAX_ROWS);
                final JPanel rowsPanel = new JPanel();
                rowsPanel.setLayout(new GridLayout(1, 1));
                rowsSpinner.setFont(AbstractSwing.TEXT_FONT);
                rowsSpinner.addKeyListener(enterKeyListener);
                rowsSpinner.setEnabled(ix >= MIN_VT220);
                rowsPanel.add(rowsSpinner);
                rowsPanel.add(Box.createHorizontalGlue());
                rowsPanel.add(Box.createHorizontalGlue());
                fieldPanel.add(rowsPanel);
                final JLabel terminalLabel = new JLabel("Terminal:");
                terminalLabel.setFont(AbstractSwing.CONTROL_FONT);
                terminalLabel.setForeground(Color.black);
                fieldPanel.add(terminalLabel);
                final JComboBox terminalCombo = new JComboBox(SwingVt.TERMINALS);
                terminalCombo.setFont(AbstractSwing.CONTROL_FONT);
                // Keeps the spinner in step with the chosen terminal. Picking an entry below
                // MIN_VT220 disables it and resets it to 24, so switching from VT220 with 40 rows
                // to XTERM shows 24.
                terminalCombo.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent event) {
                        rowsSpinner.setEnabled(terminalCombo.getSelectedIndex() >= MIN_VT220);
                        if (!rowsSpinner.isEnabled()) {
                            rowsSpinner.setValue(MIN_ROWS);
                        }
                    }
                });
                terminalCombo.setSelectedIndex(ix);
                terminalCombo.setPreferredSize(new Dimension(145, hostField.getPreferredSize().height + 2));
                fieldPanel.add(terminalCombo);
                final JPanel westPanel = new JPanel();
                westPanel.setLayout(new BorderLayout());
                westPanel.add(Box.createHorizontalStrut(40), "West");
                westPanel.add(Box.createHorizontalStrut(40), "East");
                westPanel.add(fieldPanel, "Center");
                dialog.getContentPane().add(westPanel, "North");
                final JRadioButton slowRadio = new JRadioButton("Slow");
                slowRadio.setFont(AbstractSwing.CONTROL_FONT);
                slowRadio.setSelected(this.getSpeed() == SLOW_SPEED);
                // Speed buttons report to this window's own actionPerformed, not to the dialog.
                // The dialog only preselects the one matching getSpeed(), and the ButtonGroup
                // keeps just one selected.
                slowRadio.addActionListener(this);
                final JRadioButton mediumRadio = new JRadioButton("Medium");
                mediumRadio.setFont(AbstractSwing.CONTROL_FONT);
                mediumRadio.setSelected(this.getSpeed() == MEDIUM_SPEED);
                mediumRadio.addActionListener(this);
                final JRadioButton fastRadio = new JRadioButton("Fast");
                fastRadio.setFont(AbstractSwing.CONTROL_FONT);
                fastRadio.setSelected(this.getSpeed() == FAST_SPEED);
                fastRadio.addActionListener(this);
                final ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(slowRadio);
                buttonGroup.add(mediumRadio);
                buttonGroup.add(fastRadio);
                final JPanel southPanel = new JPanel();
                final JLabel speedLabel = new JLabel("  Update Speed:  ");
                speedLabel.setForeground(Color.black);
                southPanel.add(speedLabel);
                final JPanel speedPanel = new JPanel();
                speedPanel.add(slowRadio);
                speedPanel.add(mediumRadio);
                speedPanel.add(fastRadio);
                southPanel.add(speedPanel);
                dialog.getContentPane().add(southPanel, "Center");
                dialog.pack();
                dialog.setLocationRelativeTo(this);
                okButton.grabFocus();
                // Blocks here until OK, Enter, Cancel or the close box hides the dialog; the field
                // values are read afterwards from the components still held in locals.
                dialog.setVisible(true);
                // Disposed before validation, so any error box below is shown over the main
                // window, and a failed check returns false without reopening the dialog.
                dialog.dispose();
                // Read under the same lock the Cancel and close handlers write with; a cancel
                // skips validation and leaves every property untouched.
                synchronized (this.lock) {
                    if (this.cancelled) {
                        return false;
                    }
                }
                // A blank or whitespace-only host or port aborts with a beep and an error box;
                // nothing has been written to the properties yet.
                if (hostField.getText().trim().equals("")) {
                    this.beep(1);
                    JOptionPane.showMessageDialog(this, "Host not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, this.getIcon());
                    return false;
                }
                if (portField.getText().trim().equals("")) {
                    this.beep(1);
                    JOptionPane.showMessageDialog(this, "Port not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, this.getIcon());
                    return false;
                }
                if (sslCheckBox.isSelected()) {
                    boolean keyfile = true;
                    // Both key fields blank is accepted, while a password with no key file, or a
                    // key file with no password, is rejected with the matching message. These
                    // fields are not checked when SSL is off.
                    if (sslKeyField.getText().trim().equals("") && sslKeyPasswordField.getPassword().length != 0) {
                        keyfile = false;
                    }
                    if (!sslKeyField.getText().trim().equals("") && sslKeyPasswordField.getPassword().length == 0) {
                        keyPassword = false;
                    }
                    if (!keyfile) {
                        this.beep(1);
                        JOptionPane.showMessageDialog(this, "Key File not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, this.getIcon());
                        return false;
                    }
                    if (!keyPassword) {
                        this.beep(1);
                        JOptionPane.showMessageDialog(this, "Key Password not specified", "Open Session Error", JOptionPane.ERROR_MESSAGE, this.getIcon());
                        return false;
                    }
                }
                // Final range check on the spinner value, 24 to 51 inclusive; outside it the
                // method beeps, shows the value and returns false.
                if (rowsSpinner.getValue() < MIN_ROWS || rowsSpinner.getValue() > MAX_ROWS) {
                    this.beep(1);
                    JOptionPane.showMessageDialog(this, "Invalid numer of rows: " + rowsSpinner.getValue(), "Open Session Error", JOptionPane.ERROR_MESSAGE, this.getIcon());
                    return false;
                }
                // Only reached when every check passed, so all the properties are updated
                // together. Host and port are stored trimmed, the key file and password as typed.
                props.setProperty("talrorel.host", hostField.getText().trim());
                props.setProperty("talrorel.port", portField.getText().trim());
                props.setProperty("talrorel.ssl", String.valueOf(sslCheckBox.isSelected()));
                props.setProperty("talrorel.ssl.keyFile", sslKeyField.getText());
                props.setProperty("talrorel.ssl.keyPassword", new String(sslKeyPasswordField.getPassword()));
                // Backslash escapes typed in the answerback field are expanded first; for example,
                // \r\n typed as four characters is stored as a carriage return and a line feed.
                props.setProperty("answerback", this.unescape(answerbackField.getText()));
                props.setProperty("newlineMode", String.valueOf(newlineCheckBox.isSelected()));
                props.setProperty("autowrap", String.valueOf(autowrapCheckBox.isSelected()));
                // Stores the full entry name, so the next prefix match in this dialog lands on the
                // same index.
                props.setProperty("talrorel.terminal", (String)terminalCombo.getSelectedItem());
                props.setProperty("talrorel.rows", String.valueOf(rowsSpinner.getValue()));
            }
            // Opens with the updated properties, or with the existing ones when the dialog is
            // turned off. A TalrorelException from here or from reading the properties goes to the
            // panel, and the method returns false.
            this.getSession().open();
            return true;
        }
        catch (TalrorelException e) {
            this.getPanel().processException(e);
            return false;
        }
    }

    protected boolean processAction(final ActionEvent event) {
        return false;
    }

    public SwingVt(final VtSession session) throws TalrorelException {
        super(session);
        // lock is final and has no initializer, so each of the four constructors assigns it;
        // connect synchronizes on it.
        this.lock = new Object();
    }

    protected Session createSession(final String name) throws TalrorelException {
        // Every session made here is a VtSession whose window property is set to false before it
        // is handed back.
        final Session session = new VtSession(name);
        session.getProperties().setProperty("window", "false");
        return session;
    }

    protected AbstractPanel createPanel() throws TalrorelException {
        return new VtTerminalPanel(this);
    }

    protected JMenu addMenu(final JMenu menu) {
        return null;
    }

    protected JMenuItem addMenuItem(final JMenuItem item) {
        return null;
    }

    /**
     * Status-bar slots by position: 0 shows the time component in development mode and the cursor
     * component otherwise, 1 is always empty, and 2 shows the pause component in development mode
     * and is empty otherwise. Any other position gives null.
     */
    protected JComponent addUserComponent(final int pos) {
        JComponent rv = null;
        switch (pos) {
            case 0: {
                if (this.isDevelopment()) {
                    rv = this.getTimeComponent();
                    break;
                }
                rv = this.getCursorComponent();
                break;
            }
            case 1: {
                rv = this.createEmptyComponent();
                break;
            }
            case 2: {
                if (this.isDevelopment()) {
                    rv = this.getPauseComponent();
                    break;
                }
                rv = this.createEmptyComponent();
                break;
            }
        }
        return rv;
    }

    protected JButton addButton(final JButton button) {
        return null;
    }

    public SwingVt() {
        this.lock = new Object();
    }

    protected SwingVt(final String name) throws TalrorelException {
        super(name);
        this.lock = new Object();
    }

    protected SwingVt(final Object user) throws TalrorelException {
        super(user);
        this.lock = new Object();
    }

    /**
     * With -talroreluser as the first argument, the session is keyed by the login name; otherwise
     * the class is used. Building the client is enough to start it.
     */
    public static void main(final String[] args) {
        try {
            Object user = SwingVt.class;
            if (args.length > 0 && args[0].equalsIgnoreCase("-talroreluser")) {
                // -talroreluser is matched ignoring case, and only the first argument is examined.
                user = System.getProperty("user.name");
            }
            new SwingVt(user);
        }
        catch (TalrorelException ex) {
            // Built with the no-argument constructor only to own the error notice; the process
            // then exits with status 1.
            final SwingVt client = new SwingVt();
            AbstractSwing.notify(client, 0, "Talrorel VT Error", ex.getMessage() + "\n");
            AbstractSwing.printExceptions(ex);
            System.exit(1);
        }
    }

    static {
        // VT100 through XTERM sit at indices 0 to 3 and are held to 24 rows; VT220 and DEC-VT220
        // sit at 4 and 5.
        TERMINALS = new String[] { "VT100", "DEC-VT100", "ANSI", "XTERM", "VT220", "DEC-VT220" };
    }

    /**
     * Limits the key-file chooser to names ending in .key or .keystore.
     */
    static class KeyFileFilter extends FileFilter
    {
        final SwingVt owner;
        
        KeyFileFilter(final SwingVt owner) {
            this.owner = owner;
        }
        
        public boolean accept(final File f) {
            final String name = f.getName();
            // Directories are always accepted so the chooser can still navigate into them; the
            // suffix test is case-sensitive, so server.KEY is hidden.
            if (!name.endsWith(".key") && !name.endsWith(".keystore") && !f.isDirectory()) {
                return false;
            }
            return true;
        }
        
        public String getDescription() {
            return "*.key; *.keystore";
        }
    }
}
