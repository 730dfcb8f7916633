/*
 * Checks the 3270 window's user-facing jobs against the host from Swing3270BaseTest: the menus and
 * toolbar, the Open Session dialog and its validation, screen drawing with field attributes and
 * colours, key mapping, local editing, marking with copy and paste, info dialogs, Exit while the
 * session lock is held, and both kinds of disconnect. Each test opens or connects the shared
 * frame, posts commands or key events, and polls with waitFor. Modal dialogs are reached either by
 * a helper that finds them after invokeLater, or by running actionPerformed on a separate thread.
 */
package com.talrorel.ui;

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
import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import org.junit.jupiter.api.Test;

/** The 3270 window's jobs against the stand-in host. */
class Swing3270Test extends Swing3270BaseTest {

    @Test
    void opensWithIconToolBarMenusAndStatus() throws Exception {
        open(true);
        // With no session name given, the title is expected to end in the user.name system
        // property.
        assertEquals("Talrorel 3270 - " + System.getProperty("user.name"), frame.getTitle());
        assertNotNull(frame.getIconImage());
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            menus.add(frame.getJMenuBar().getMenu(i).getText());
        }
        assertEquals(List.of("File", "Edit", "Macro", "Help"), menus);
        List<String> tools = new ArrayList<>();
        // Every AbstractButton in the content pane is collected. containsAll lets the toolbar hold
        // more buttons than the listed commands.
        for (AbstractButton b : find(frame.getContentPane(), AbstractButton.class, new ArrayList<>())) {
            tools.add(b.getActionCommand());
        }
        assertTrue(tools.containsAll(List.of("Open Session", "Close Session", "Print", "Exit", "Copy",
            "Paste", "Play", "Play macro #1", "Keyboard Mapping", "About ")), tools.toString());
        assertTrue(status().contains(" Disconnected"), status());
    }

    @Test
    void openSessionDialogSetsPropertiesAndConnects() throws Exception {
        open(true);
        act("Open Session...");
        Dialog d = dialog("Open Session");
        List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
        List<JCheckBox> boxes = find(d, JCheckBox.class, new ArrayList<>());
        // The dialog's components are changed inside invokeAndWait, so the edits happen on the
        // event thread and are finished before OK is pressed. Field 0 is the host and field 2 the
        // device name.
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("127.0.0.1");
            boxes.get(0).doClick(); // TN3270E
            fields.get(2).setText("LU0042");
            // Combo index 4 is the terminal type, which the assertion below expects to be stored
            // as IBM-3279-2-E.
            find(d, JComboBox.class, new ArrayList<>()).get(0).setSelectedIndex(4);
        });
        click(d, "OK");
        waitFor(() -> frame.isConnected() && screen().contains("LU0042"));
        assertEquals("IBM-3279-2-E", frame.getProps().get("talrorel.terminal", null));
        assertEquals("LU0042", frame.getProps().get("deviceName", null));
        // talrorel.ssl stays "false" because only the TN3270E box was clicked.
        assertEquals("false", frame.getProps().get("talrorel.ssl", null));
        // Row 1 of the host screen reports the negotiated TN3270E LU, which shows the device name
        // reached the host.
        assertTrue(row(1).contains("TN3270E LU LU0042"), row(1));
    }

    @Test
    void acceptedDialogKeepsTheSslKeyFile() throws Exception {
        open(true);
        act("Open Session");
        Dialog d = dialog("Open Session");
        List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
        SwingUtilities.invokeAndWait(() -> {
            find(d, JCheckBox.class, new ArrayList<>()).get(1).doClick(); // SSL
            // Fields 3 and 4 are the key file and its password. The file does not exist, yet the
            // accepted dialog still stores both values, which is why the check polls with waitFor
            // instead of asserting at once.
            fields.get(3).setText("missing.p12");
            fields.get(4).setText("pw");
        });
        click(d, "OK");
        waitFor(() -> "missing.p12".equals(frame.getProps().get("talrorel.ssl.keyFile", null)));
        assertEquals("pw", frame.getProps().get("talrorel.ssl.keyPassword", null));
    }

    @Test
    void emptyHostOrPortDoesNotConnectAndCancelDoesNothing() throws Exception {
        open(true);
        for (String missing : new String[] {"Host", "Port"}) {
            act("Open Session");
            Dialog d = dialog("Open Session");
            List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
            // A single blank counts as empty, and the error text names the missing item, for
            // example "Port not specified".
            SwingUtilities.invokeAndWait(() -> fields.get(missing.equals("Host") ? 0 : 1).setText(" "));
            click(d, "OK");
            Dialog error = dialog("Open Session Error");
            assertTrue(text(error).contains(missing + " not specified"), text(error));
            click(error, "OK");
            // The error dialog must be gone before the next round, or the lookup of dialogs there
            // could pick up the old one.
            waitFor(() -> noDialog("Open Session Error"));
            assertFalse(frame.isConnected());
        }
        act("Open Session");
        Dialog d = dialog("Open Session");
        SwingUtilities.invokeAndWait(() -> find(d, JTextField.class, new ArrayList<>()).get(0).setText("elsewhere"));
        // Cancel must throw away the edited host, so talrorel.host still reads 127.0.0.1. The 300
        // ms pause leaves room for any connection that was wrongly started.
        click(d, "Cancel");
        Thread.sleep(300);
        assertFalse(frame.isConnected());
        assertEquals("127.0.0.1", frame.getProps().get("talrorel.host", null));
    }

    @Test
    void screenIsDrawnFromTheSessionWithStatus() throws Exception {
        connected();
        AbstractPanel panel = frame.getPanel();
        int cols = panel.columns;
        // row 0 protected intensified, row 3 col 11 unprotected, row 5 hidden, row 8 yellow underscore
        short title = panel.attributes[1];
        assertTrue(FeatureHelper.isProtected(title) && FeatureHelper.isBold(title));
        short name = panel.attributes[3 * cols + 11];
        assertFalse(FeatureHelper.isProtected(name) || FeatureHelper.isHidden(name));
        assertTrue(FeatureHelper.isHidden(panel.attributes[5 * cols + 11]));
        short yellow = panel.attributes[8 * cols + 1];
        assertTrue(FeatureHelper.isUnderline(yellow));
        assertEquals(FeatureHelper.COLOR_YELLOW, FeatureHelper.getForeground(yellow));
        // Cell 0 is expected to hold the bare FEATURE value, not display attributes.
        assertEquals(FeatureHelper.FEATURE, panel.attributes[0]);
        // Colour is taken from the attribute: the cyan field at row 3, column 1 is protected text,
        // while unprotected input is green.
        assertEquals(java.awt.Color.cyan, panel.getForegroundColor(panel.attributes[3 * cols + 1]));
        assertEquals(java.awt.Color.green, panel.getForegroundColor(name));
        assertEquals(java.awt.Color.yellow, panel.getForegroundColor(yellow));
        assertEquals(3, panel.cursorLocation.getRow());
        assertEquals(11, panel.cursorLocation.getColumn());
        String status = status();
        assertTrue(status.contains(" Connected") && status.contains(" 3,11"), status);
        boolean blink = panel.blinking;
        // The blink flag is compared with an earlier snapshot, so the wait passes once the blink
        // timer has toggled it at least once.
        waitFor(() -> panel.blinking != blink);
        // Insert toggles insert mode, and the status line is expected to show it.
        key(KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED, 0);
        waitFor(() -> status().contains(" Insert"));
    }

    @Test
    void keysGoThroughTheKeyMap() throws Exception {
        connected();
        type("Ann");
        waitFor(() -> row(3).contains("Ann"));
        key(KeyEvent.VK_TAB, '\t', 0);
        // Tab moves from the first input field to the next one, and after Enter the host answers
        // "count doubled 42" for the 21 typed there.
        type("21");
        key(KeyEvent.VK_ENTER, '\n', 0);
        waitFor(() -> screen().contains("count doubled 42"));
        // Shift+F5 is expected to send PF17, F5 plus 12, and Ctrl+F2 to send PA2.
        key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        waitFor(() -> screen().contains("PF17 pressed"));
        key(KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> screen().contains("PA2 pressed"));
        // local editing: Back Space moves left, Delete takes the character, Ctrl+F erases to the end
        type("Zed");
        waitFor(() -> row(3).contains("Zed"));
        // Back Space moves the cursor left onto the third typed letter, and Delete removes it,
        // leaving the first two letters followed by a blank.
        key(KeyEvent.VK_BACK_SPACE, '\b', 0);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        waitFor(() -> row(3).contains("Ze ") && !row(3).contains("Zed"));
        key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        // Ctrl+F from Home erases to the end of the field, so the remaining letters disappear.
        key(KeyEvent.VK_F, (char) 6, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> !row(3).contains("Ze"));
        // Ctrl bindings are pressed strokes
        key(KeyEvent.VK_C, (char) 3, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> !screen().contains("Stand-in"));
        // The lookup uses a stroke built from a key code and a modifier, which is a pressed
        // stroke. Finding ERASE EOF under it shows Ctrl bindings are stored as pressed strokes,
        // not typed strokes.
        assertEquals("ERASE EOF", String.valueOf(frame.getPanel().getKeyMap().get(
            javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK))));
    }

    @Test
    void shiftArrowsMarkAndCopyPaste() throws Exception {
        connected();
        type("Bob");
        waitFor(() -> row(3).contains("Bob"));
        key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        // Home puts the cursor at column 11, the first input field.
        waitFor(() -> frame.getPanel().cursorLocation.getColumn() == 11);
        // The cursor goes from column 11 right to 14, then back to 13. The copy yields all three
        // typed letters, so the mark covers columns 11 to 13, including the cell under the cursor.
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        }
        key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        act("Copy");
        java.awt.datatransfer.Clipboard clip = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        assertEquals("Bob", clip.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
        // Tab moves to the next field, on row 4, where the pasted "77" is expected to appear.
        key(KeyEvent.VK_TAB, '\t', 0);
        clip.setContents(new java.awt.datatransfer.StringSelection("77"), null);
        act("Paste");
        waitFor(() -> row(4).contains("77"));
    }

    @Test
    void keyboardMappingAndAbout() throws Exception {
        open(true);
        // The mapping and About dialogs are modal, so actionPerformed runs on its own thread.
        // Otherwise it would block until the dialog is closed.
        new Thread(() -> frame.actionPerformed(new ActionEvent(frame, 0, "Keyboard Mapping"))).start();
        Dialog map = dialog("Keyboard Mapping");
        String keys = text(map);
        assertTrue(keys.contains("CLEAR") && keys.contains("Ctrl C") && keys.contains("PF24"), keys);
        click(map, "OK");
        new Thread(() -> frame.actionPerformed(new ActionEvent(frame, 0, "About "))).start();
        Dialog about = dialog("About Talrorel 3270");
        assertTrue(text(about).contains("Talrorel 3270 Version "), text(about));
        click(about, "OK");
    }

    @Test
    void exitLeavesTheEventThreadFreeWhileAnOpenHoldsTheSessionLock() throws Exception {
        open(true);
        java.util.concurrent.CountDownLatch free = new java.util.concurrent.CountDownLatch(1);
        // The test thread holds sessionLock while Exit and then a latch countdown are queued on
        // the event thread. If Exit waited on the lock, the countdown would never run and the
        // await would fail after 5 seconds.
        synchronized (frame.sessionLock) { // as an Open Session thread does while it connects or asks
            SwingUtilities.invokeLater(() -> frame.actionPerformed(new ActionEvent(frame, 0, "Exit")));
            SwingUtilities.invokeLater(free::countDown);
            assertTrue(free.await(5, java.util.concurrent.TimeUnit.SECONDS), "event thread blocked");
        }
        // After the lock is released, Exit's confirmation is answered No, so the window stays open
        // for cleanup.
        click(dialog("Exit Program"), "No");
    }

    @Test
    void closeSessionAsksAndHostDisconnectIsShown() throws Exception {
        connected();
        act("Close Session");
        Dialog ask = dialog("Close Session");
        // Answering No keeps the session connected, and Yes disconnects it.
        click(ask, "No");
        assertTrue(frame.isConnected());
        act("Close Session");
        click(dialog("Close Session"), "Yes");
        waitFor(() -> !frame.isConnected());
        act("Open Session");
        waitFor(() -> frame.isConnected() && screen().contains("Stand-in"));
        // F3 makes the host drop the connection. The notice names the host address, and the frame
        // then reports itself disconnected.
        key(KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED, 0);
        Dialog gone = dialog("Disconnected");
        assertTrue(text(gone).contains("127.0.0.1 has disconnected."), text(gone));
        click(gone, "OK");
        waitFor(() -> !frame.isConnected());
    }
}
