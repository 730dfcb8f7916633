package com.talrorel.ui;

import com.talrorel.Session;
import com.talrorel.Emulator3270;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * This class provides a Swing graphical user interface for a 3270
 * (zOS mainframe) connection.
 */
public class Swing3270 extends AbstractSwing {
  /** Synchronization object for connect dialog. */
  final Object lock = new Object();

  /** List of known terminal IDs. */
  protected static final String[] TERMINALS = {
    "IBM-3278-2 (24x80)", "IBM-3278-3 (32x80)", "IBM-3278-4 (43x80)",
    "IBM-3278-5 (27x132)", "IBM-3279-2 (24x80)", "IBM-3279-3 (32x80)",
    "IBM-3279-4 (43x80)", "IBM-3279-5 (27x132)", "IBM-3277-2 (24x80)"};

  /** The highest index of a TN3270E compatible terminal. */
  protected static final int MAX_TN3270E = 7;

  /** Connect dialog user cancelled. */
  boolean cancelled;

  /**
   * Constructor.
   */
  public Swing3270() {}

  /**
   * Creates a terminal with a session in the specified profile.
   *
   * @param profile The user name of the profile.
   *
   * @throws TalrorelException If error occurs.
   */
  protected Swing3270(String profile) throws TalrorelException {
    super(profile);
  }

  /**
   * Creates a terminal with a session named after the user and a profile
   * file loaded into its properties.
   *
   * @param user The user name, which names the session.
   * @param profile The profile file, or null for none.
   *
   * @throws TalrorelException If error occurs.
   */
  protected Swing3270(String user, String profile) throws TalrorelException {
    super(user, profile);
  }

  /**
   * Creates a terminal with a session in the specified profile.
   *
   * @param profile The profile.
   *
   * @throws TalrorelException If error occurs.
   */
  protected Swing3270(Object profile) throws TalrorelException {
    super(profile);
  }

  /**
   * Constructor
   *
   * @param session The session to attach to the new terminal.
   *
   * @throws TalrorelException If error occurs.
   */
  public Swing3270(Emulator3270 session) throws TalrorelException {
    super(session);
  }

  /**
   * Creates the user session.
   *
   * @param profile The user name of the profile.
   *
   * @return The session.
   *
   * @throws TalrorelException If error occurs.
   */
  protected Session createSession(String profile) throws TalrorelException {
    Emulator3270 emulator = new Emulator3270(profile);
    // The session's own window is turned off because this frame provides the display.
    emulator.getProperties().set("window", TalrorelProperties.FALSE);

    return emulator;
  }

  /**
   * Creates the user panel to display socket content.
   * This method can be overridden to provide a user panel.
   *
   * @return The 3270 panel.
   *
   * @throws TalrorelException If error occurs.
   */
  protected AbstractPanel createPanel() throws TalrorelException {
    return new Panel3270(this);
  }

  /**
   * User-defined menu.
   * This method can be overridden to provide menus to the menu bar.
   *
   * @param menu The menu.
   *
   * @return The menu to add to the menu bar.
   */
  protected JMenu addMenu(JMenu menu) {
    return null;
  }

  /**
   * User-defined menu item.
   * This method can be overridden to provide menu items to the menu bar.
   *
   * @param item The menu item.
   *
   * @return The menu item to add to the menu bar.
   */
  protected JMenuItem addMenuItem(JMenuItem item) {
    return null;
  }

  /**
   * User-defined status component.
   * This method can be overridden to provide a user-defined status component
   * at the bottom of the screen.
   *
   * @param index The index of the component in the panel.
   *
   * @return The component to add to the bottom panel.
   */
  protected JComponent addUserComponent(int index) {
    JComponent com = null;

    switch (index) {
      case 0:
        // Slot 0 shows the timer in development mode and the cursor position otherwise. Slot 2
        // shows the pause control only in development mode.
        if (isDevelopment()) {
          com = getTimeComponent();
        } else {
          com = getCursorComponent();
        }

        break;

      case 1:
        com = createEmptyComponent();

        break;

      case 2:
        if (isDevelopment()) {
          com = getPauseComponent();
        } else {
          com = createEmptyComponent();
        }

        break;

      // Any index above 2 returns null.
      default:
        break;
    }

    return com;
  }

  /**
   * User-defined button.
   * This method can be overridden to provide a user button
   * on the button bar.
   *
   * @return The button to add to the button bar.
   */
  protected JButton addButton(JButton button) {
    return null;
  }

  /**
   * Asks user for host.
   */
  protected boolean connect() {
    boolean connected = false;

    try {
      final TalrorelProperties props = getSession().getProperties();

      // When "connectDialog" is false, the dialog is skipped and the session opens with the stored
      // properties as they are.
      if (props.getBoolean("connectDialog", true)) {
        // Reset the cancel flag before each showing. Otherwise a cancel from an earlier dialog
        // would end this attempt at once.
        synchronized (lock) {
          cancelled = false;
        }

        final JDialog dlg = new JDialog(this, "Open Session", true);
        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.setResizable(false);
        // Closing the window is handled by the listener below, so it counts as Cancel instead of
        // falling through like OK.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent evt) {
            synchronized (lock) {
              cancelled = true;
              dlg.setVisible(false);
            }
          }
        });

        DialogEnterKeyListener kl = new DialogEnterKeyListener(this, dlg);

        JButton okButton = new JButton("OK");
        okButton.setFont(CONTROL_FONT);
        okButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            // OK only hides the dialog and leaves cancelled false. The fields are then checked after
            // setVisible returns.
            dlg.setVisible(false);
          }
        });
        okButton.addKeyListener(kl);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFont(CONTROL_FONT);
        cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            synchronized (lock) {
              cancelled = true;
              dlg.setVisible(false);
            }
          }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        dlg.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JPanel settingsPanel = new JPanel();
        // The grid has 9 rows of label and field pairs. Row 1 is a pair of glue spacers and the
        // other 8 hold the host through terminal controls.
        settingsPanel.setLayout(new GridLayout(9, 2));

        settingsPanel.add(Box.createHorizontalGlue());
        settingsPanel.add(Box.createHorizontalGlue());

        JLabel label = new JLabel("Host:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JTextField host = new JTextField();
        host.setFont(TEXT_FONT);

        Dimension size = host.getPreferredSize();
        // Only the width is forced. The other fields copy this preferred size, so they line up
        // with the host field.
        size.width = 50;
        host.setPreferredSize(size);
        host.setText(props.get("talrorel.host", ""));
        host.addKeyListener(kl);
        settingsPanel.add(host);

        label = new JLabel("Port:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        JPanel portPanel = new JPanel();
        portPanel.setLayout(new GridLayout(1, 1));

        final JTextField port = new JTextField();
        port.setFont(TEXT_FONT);
        port.setText(props.get("talrorel.port", DEFAULT_PORT));
        port.addKeyListener(kl);
        portPanel.add(port);
        portPanel.add(Box.createHorizontalGlue());
        portPanel.add(Box.createHorizontalGlue());
        settingsPanel.add(portPanel);

        label = new JLabel("TN3270E:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JCheckBox tn3270eCheckBox = new JCheckBox();
        tn3270eCheckBox.setBorder(null);

        String terminal = props.get("talrorel.terminal", "").toUpperCase();

        if (terminal.endsWith("-E")) {
          // Drop the trailing "-E" so the bare model can be matched against TERMINALS below, and
          // record the TN3270E choice in the check box instead. For example, "IBM-3278-2-E"
          // becomes "IBM-3278-2" with the box checked.
          terminal = terminal.substring(0, terminal.length() - 2);
          tn3270eCheckBox.setSelected(true);
        }

        settingsPanel.add(tn3270eCheckBox);

        final boolean rfc1646 = props.getBoolean("talrorel.rfc1646", false);

        label = new JLabel("Device/LU Name:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JTextField devField = new JTextField();
        devField.setFont(TEXT_FONT);
        devField.setPreferredSize(host.getPreferredSize());
        // A device or LU name is only used with TN3270E or RFC 1646, so the field starts disabled
        // otherwise.
        devField.setEnabled(rfc1646 || tn3270eCheckBox.isSelected());
        devField.setText(props.get("deviceName", ""));
        devField.addKeyListener(kl);
        settingsPanel.add(devField);

        // When RFC 1646 is on, the device field stays enabled whatever the TN3270E box says, so
        // the toggle listener is only needed when it is off.
        if (!rfc1646) {
          tn3270eCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
              devField.setEnabled(tn3270eCheckBox.isSelected());
            }
          });
        }

        label = new JLabel("SSL:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JCheckBox sslCheckBox = new JCheckBox();
        sslCheckBox.setBorder(null);

        if (props.getBoolean("talrorel.ssl", false)) {
          sslCheckBox.setSelected(true);
          // With SSL enabled, the port shown is replaced by 992, even if "talrorel.port" holds
          // another value.
          port.setText(DEFAULT_SSL_PORT);
        }

        settingsPanel.add(sslCheckBox);

        label = new JLabel("SSL Key File:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JTextField sslKey = new JTextField();
        sslKey.setFont(TEXT_FONT);
        sslKey.setPreferredSize(host.getPreferredSize());
        sslKey.setEnabled(sslCheckBox.isSelected());
        sslKey.setText(props.get("talrorel.ssl.keyFile", ""));
        sslKey.addKeyListener(kl);

        JPanel sslPanel = new JPanel();
        sslPanel.setLayout(new BorderLayout());

        final JButton sslSelectButton = new JButton("Select");
        sslSelectButton.setEnabled(sslCheckBox.isSelected());
        sslSelectButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            JFileChooser chooser = new JFileChooser(".");
            chooser.setDialogTitle("Select a Key File");
            chooser.addChoosableFileFilter(new KeyFileFilter(Swing3270.this));
            chooser.setApproveButtonText("Select");
            chooser.setApproveButtonToolTipText("Selects a key file");

            int returnVal = chooser.showOpenDialog(Swing3270.this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
              try {
                // If the canonical path cannot be resolved, the key field keeps its earlier text.
                sslKey.setText(chooser.getSelectedFile().getCanonicalPath());
              } catch (IOException e) {}
            }
          }
        });
        sslSelectButton.setBorder(BorderFactory.createBevelBorder(
            BevelBorder.RAISED));

        sslPanel.add(sslSelectButton, BorderLayout.EAST);
        sslPanel.add(sslKey, BorderLayout.CENTER);
        settingsPanel.add(sslPanel);

        label = new JLabel("SSL Key Password:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JPasswordField sslKeyPassword = new JPasswordField();
        sslKeyPassword.setFont(TEXT_FONT);
        sslKeyPassword.setPreferredSize(host.getPreferredSize());
        sslKeyPassword.setEnabled(sslCheckBox.isSelected());
        sslKeyPassword.setText(props.get("talrorel.ssl.keyPassword", ""));
        sslKeyPassword.addKeyListener(kl);
        settingsPanel.add(sslKeyPassword);

        sslCheckBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            // Toggling SSL always resets the port to the matching default, 992 or 23, and any port
            // the user typed is lost.
            String portText = DEFAULT_PORT;

            if (sslCheckBox.isSelected()) {
              portText = DEFAULT_SSL_PORT;
            }

            sslKey.setEnabled(sslCheckBox.isSelected());
            sslKeyPassword.setEnabled(sslCheckBox.isSelected());
            sslSelectButton.setEnabled(sslCheckBox.isSelected());
            port.setText(portText);
          }
        });

        int terminalIndex = 0;

        for (int i = 0; i < TERMINALS.length; i++) {
          // This is a prefix match, so the first entry that starts with the saved model is picked.
          // If nothing matches, index 0 stays selected. An empty saved terminal matches the first
          // entry.
          if (TERMINALS[i].startsWith(terminal)) {
            terminalIndex = i;

            break;
          }
        }

        label = new JLabel("Terminal:");
        label.setFont(CONTROL_FONT);
        label.setForeground(Color.black);
        settingsPanel.add(label);

        final JComboBox terminals = new JComboBox(TERMINALS);
        terminals.setFont(CONTROL_FONT);
        terminals.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            // Only indexes 0 to MAX_TN3270E (7) support TN3270E. The last entry, IBM-3277-2,
            // cannot keep the box checked. The device field then stays usable only if RFC 1646 is
            // on.
            if (terminals.getSelectedIndex() > MAX_TN3270E) {
              tn3270eCheckBox.setSelected(false);
              tn3270eCheckBox.setEnabled(false);
              devField.setEnabled(rfc1646);
            } else {
              tn3270eCheckBox.setEnabled(true);
            }
          }
        });

        // This is set after the listener is attached so that picking a terminal above MAX_TN3270E
        // on open also clears and disables the TN3270E box and its device field.
        terminals.setSelectedIndex(terminalIndex);
        terminals.setPreferredSize(new Dimension(145,
            host.getPreferredSize().height + 2));
        terminals.setMinimumSize(terminals.getPreferredSize());
        settingsPanel.add(terminals);

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
        p.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
        p.add(settingsPanel, BorderLayout.CENTER);

        dlg.getContentPane().add(p, BorderLayout.NORTH);

        JRadioButton button = new JRadioButton("Slow");
        button.setFont(CONTROL_FONT);
        // A speed is matched exactly. If getSpeed() is not 2000, 1000 or 100, no radio button
        // starts selected.
        button.setSelected(getSpeed() == SLOW_SPEED);
        // Speed changes go to this frame's own actionPerformed handler rather than to a local
        // listener.
        button.addActionListener(this);

        JRadioButton button2 = new JRadioButton("Medium");
        button2.setFont(CONTROL_FONT);
        button2.setSelected(getSpeed() == MEDIUM_SPEED);
        button2.addActionListener(this);

        JRadioButton button3 = new JRadioButton("Fast");
        button3.setFont(CONTROL_FONT);
        button3.setSelected(getSpeed() == FAST_SPEED);
        button3.addActionListener(this);

        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(button);
        btnGroup.add(button2);
        btnGroup.add(button3);

        JPanel p2 = new JPanel();
        label = new JLabel("  Update Speed:  ");
        label.setForeground(Color.black);
        p2.add(label);

        p = new JPanel();
        p.add(button);
        p.add(button2);
        p.add(button3);

        p2.add(p);

        dlg.getContentPane().add(p2, BorderLayout.CENTER);

        dlg.pack();
        dlg.setLocationRelativeTo(this);

        okButton.grabFocus();
        dlg.setVisible(true);
        dlg.dispose();

        // The dialog is modal, so setVisible(true) returns only after OK, Cancel or the window
        // close. The cancel flag is read under the same lock the listeners write it with.
        synchronized (lock) {
          if (cancelled) {
            return false;
          }
        }

        // Each failed check beeps, shows an error and returns false without opening the session or
        // saving any field.
        if (host.getText().trim().equals("")) {
          beep(1);
          JOptionPane.showMessageDialog(this, "Host not specified",
              "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());

          return false;
        } else if (port.getText().trim().equals("")) {
          beep(1);
          JOptionPane.showMessageDialog(this, "Port not specified",
              "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());

          return false;
        } else if (sslCheckBox.isSelected()) {
          // The key file and its password must be given together or both left empty. One without
          // the other is rejected.
          if (sslKey.getText().trim().equals("")
              && (sslKeyPassword.getPassword().length != 0)) {
            beep(1);
            JOptionPane.showMessageDialog(this, "Key File not specified",
                "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());

            return false;
          } else if (!sslKey.getText().trim().equals("")
              && (sslKeyPassword.getPassword().length == 0)) {
            beep(1);
            JOptionPane.showMessageDialog(this, "Key Password not specified",
                "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());

            return false;
          }
        }

        props.set("talrorel.host", host.getText().trim());
        props.set("talrorel.port", port.getText().trim());
        props.set("deviceName", devField.getText().trim());
        props.set("talrorel.ssl", String.valueOf(sslCheckBox.isSelected()));
        props.set("talrorel.ssl.keyFile", sslKey.getText());
        props.set("talrorel.ssl.keyPassword",
            new String(sslKeyPassword.getPassword()));

        String terminalStr = (String)terminals.getSelectedItem();
        // Keep only the model before the first space, for example "IBM-3279-5 (27x132)" becomes
        // "IBM-3279-5". Every TERMINALS entry has a space, so indexOf never returns -1 here.
        terminalStr = terminalStr.substring(0, terminalStr.indexOf(" "));

        // The "-E" suffix is the form that is stripped back off when the dialog next opens.
        if (tn3270eCheckBox.isSelected()) {
          props.set("talrorel.terminal", terminalStr + "-E");
        } else {
          props.set("talrorel.terminal", terminalStr);
        }

        // The accepted settings go into the profile as well, so Save Profile writes them; the key
        // password is not written to the profile file.
        if (getProfileManager() != null) {
          java.util.Properties profile = getProfileManager().getProperties();
          String[] keys = {"talrorel.host", "talrorel.port", "deviceName", "talrorel.ssl",
            "talrorel.ssl.keyFile", "talrorel.terminal"};
          for (int i = 0; i < keys.length; i++) {
            profile.setProperty(keys[i], props.get(keys[i], ""));
          }
        }
      }

      // This runs whether or not the dialog was shown. Any TalrorelException is passed to the panel,
      // and false is returned.
      getSession().open();
      connected = true;
    } catch (TalrorelException e) {
      getPanel().processException(e);
    }

    return connected;
  }

  /**
   * 3270 has no actions.
   */
  protected boolean processAction(ActionEvent evt) {
    return false;
  }

  /**
   * Starts the Swing terminal application.
   */
  public static void main(String[] args) {
    try {
      // The class itself is the default profile; -talroreluser selects the user's name
      Object profile = Swing3270.class;

      // The switch is checked only as the first argument and ignores case. Any other arguments are
      // ignored.
      if (args.length > 0 && args[0].equalsIgnoreCase("-talroreluser")) {
        profile = System.getProperty("user.name");
      }

      new Swing3270(profile);
    } catch (TalrorelException e) {
      // A new empty frame is created only so the error dialog has a parent. The process then exits
      // with status 1.
      notify(new Swing3270(), JOptionPane.ERROR_MESSAGE, "Talrorel 3270 Error",
          e.getMessage() + "\n");
      printExceptions(e);

      System.exit(1);
    }
  }

  /**
   * File filter for selecting a key file.
   */
  static class KeyFileFilter extends FileFilter {
    /** The Swing 3270 terminal that owns this filter. */
    final Swing3270 owner;

    /**
     * Creates a file filter for key files.
     *
     * @param swing3270 The Swing 3270 terminal that owns this filter.
     */
    KeyFileFilter(Swing3270 swing3270) {
      this.owner = swing3270;
    }

    /**
     * Determines if the specified file will be listed.
     *
     * @param file The file to filter.
     *
     * @return <code>true</code> if and only if the specified file
     *         ends with ".p12" or is a directory.
     */
    public boolean accept(File file) {
      // The match is case-sensitive, so ".P12" files are hidden. Directories are always listed so
      // the user can browse into them.
      if (file.getName().endsWith(".p12") || file.isDirectory()) {
        return true;
      } else {
        return false;
      }
    }

    /** The matching file description. */
    public String getDescription() {
      return "*.p12";
    }
  }
}
