/*
 * Base class for GUI tests that drive a single Swing3270 window against a StandInHost started once
 * for each test class. A subclass calls open or connected, which stores the window in frame; act,
 * key, type, screen, row and status then work on that window, and closeFrame disposes of it after
 * each test. The static helpers poll with waitFor, find dialogs by title, search component trees
 * with find and press buttons by their text; other test classes call them too.
 */
package com.talrorel.ui;

import com.talrorel.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Drives the 3270 window against the stand-in host as a user does: actions, dialogs, keys.
 * Needs a display (xvfb-run).
 */
abstract class Swing3270BaseTest {

    static StandInHost host;
    static int port;
    /**
     * Set by open and null until a test opens a window; close accepts null.
     */
    Swing3270 frame;

    @BeforeAll
    static void startHost() throws Exception {
        host = new StandInHost();
        port = host.port;
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @AfterEach
    void closeFrame() throws Exception {
        close(frame);
    }

    /** Hides the dialogs left showing, then disconnects and disposes of the window. */
    static void close(AbstractSwing frame) throws Exception {
        // Dialogs are hidden first, then the window is closed; frame may be null when a test
        // failed before opening one.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                SwingUtilities.invokeAndWait(() -> w.setVisible(false));
            }
        }
        if (frame != null) {
            if (frame.isConnected()) {
                frame.getPanel().stopUpdates();
                frame.getSession().abort();
            }
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** A window as Launcher makes it: the session is named after the user. */
    Swing3270 open(boolean dialog) throws Exception {
        // Each call replaces frame, and only the window last stored there is closed after the
        // test.
        frame = new Swing3270(System.getProperty("user.name"), null);
        frame.getProps().set("talrorel.host", "127.0.0.1");
        frame.getProps().set("talrorel.port", String.valueOf(port));
        // The connectDialog value decides whether Open Session shows its dialog or connects
        // straight to the host and port set here.
        frame.getProps().set("connectDialog", String.valueOf(dialog));
        return frame;
    }

    Swing3270 connected() throws Exception {
        open(false);
        frame.getProps().set("talrorel.terminal", "IBM-3279-2-E");
        act("Open Session");
        // Waits for the connection and the banner, then for a placed cursor and an unlocked
        // keyboard, before any typing is done.
        waitFor(() -> frame.isConnected() && screen().contains("Stand-in TN3270 host"));
        waitFor(() -> frame.getPanel().cursorLocation != null && !frame.isLocked());
        return frame;
    }

    void act(String command) throws Exception {
        // Unlike MacroTest.act, this waits for the action to finish, so a command that opens a
        // modal dialog keeps it waiting until that dialog closes.
        SwingUtilities.invokeAndWait(() -> frame.actionPerformed(
            new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
    }

    void key(int code, char c, int modifiers) throws Exception {
        AbstractPanel panel = frame.getPanel();
        // modifiers are InputEvent masks such as InputEvent.SHIFT_DOWN_MASK, or 0 for none; only
        // KEY_PRESSED is sent.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel,
            KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, c)));
    }

    void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
        }
    }

    /** The text the panel shows. */
    String screen() {
        return new String(frame.getPanel().screenText);
    }

    String row(int row) {
        int columns = frame.getPanel().columns;
        // The screen is one string of rows × columns, so row r spans r × columns to (r + 1) ×
        // columns, for example 160 to 240 for row 2 with 80 columns.
        return screen().substring(row * columns, (row + 1) * columns);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 10 seconds and then fails with timed out; the condition runs
        // on the test thread, not the event thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Waits for a showing dialog with the title (any title for null). */
    static Dialog dialog(String title) throws Exception {
        // A one-element array lets the lambda hand out the dialog it found; the first match in
        // Window.getWindows order wins.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()
                        && (title == null || title.equals(((Dialog) w).getTitle()))) {
                    found[0] = (Dialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Returns at once without waiting; pair it with waitFor to wait until a dialog has closed.
     */
    static boolean noDialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches depth first and recursively, so nested panels are covered; matches are appended to
     * the given list in the order they are met, and that same list is returned.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /** The texts of the status bar labels. */
    String status() {
        StringBuilder sb = new StringBuilder();
        for (JLabel l : find(frame.getContentPane(), JLabel.class, new ArrayList<>())) {
            // Each label's text is followed by '|', so two labels a and b give a|b|.
            sb.append(l.getText()).append('|');
        }
        return sb.toString();
    }

    /** The texts of the dialog's labels and text areas. */
    static String text(Dialog d) {
        // All labels come first and then all text components, each followed by a newline.
        StringBuilder sb = new StringBuilder();
        for (JLabel l : find(d, JLabel.class, new ArrayList<>())) {
            sb.append(l.getText()).append('\n');
        }
        for (JTextComponent t : find(d, JTextComponent.class, new ArrayList<>())) {
            sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    static void click(Dialog d, String button) throws Exception {
        for (AbstractButton b : find(d, AbstractButton.class, new ArrayList<>())) {
            // Buttons are matched by their shown text, unlike MacroTest.button, which uses the
            // action command; the first match is clicked.
            if (button.equals(b.getText())) {
                // invokeAndWait returns only after the listeners have run, so a click that opens a
                // modal dialog blocks until that dialog closes.
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }
}
