package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

import javax.swing.JOptionPane;

/**
 * The Swing 3270 shell launcher class.
 *
 */
public class Launcher extends Swing3270 {

    /**
     * Constructor.
     */
    private Launcher() {
    }

    /**
     * Constructor that initializes the Swing 3270 shell.
     *
     * @param user  the name of the user for the session
     * @param profile  the file location of a valid profile
     */
    private Launcher(String user, String profile)
            throws TalrorelException {
        super(user, profile);
    }

    /**
     * Main process that starts the Swing 3270 shell.
     *
     * @param args  optional -D&lt;property&gt;=&lt;value&gt; settings and a profile
     */
    public static void main(String[] args) {
        try {
            String value = null;
            // Each -D argument must contain exactly one '='; a value that itself contains '=' is
            // rejected.
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-D")) {
                    String[] keys = args[i].split("=");
                    if (keys.length == 2) {
                        // The leading "-D" is stripped to give the system property name.
                        System.setProperty(keys[0].substring(2), keys[1]);
                    } else {
                        throw new TalrorelException("Usage: [-D<property>=<value>] [profile]");
                    }
                } else if (value == null) {
                    value = args[i];
                } else {
                    throw new TalrorelException("Usage: [-D<property>=<value>] [profile]");
                }
            }
            new Launcher(System.getProperty("user.name"), value);
        } catch (TalrorelException e) {
            // The dialog is shown by a Launcher built with the no-argument constructor, and the
            // process then exits with status 1.
            AbstractSwing.notify(
                    new Launcher(),
                    JOptionPane.ERROR_MESSAGE,
                    "Talrorel 3270 Error",
                    e.getMessage() + "\n");
            AbstractSwing.printExceptions(e);
            System.exit(1);
        }
    }
}
