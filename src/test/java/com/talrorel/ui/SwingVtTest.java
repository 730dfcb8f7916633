/*
 * Drives the VT window as a user would, against a telnet shell host. TelnetHost starts the host
 * once per class and it is stopped afterwards; each test builds a fresh SwingVt in the frame
 * field, which closeFrame disposes after every test. The helpers read the panel's character and
 * attribute arrays to find rows and detect a shell prompt, which serves as the sign that output
 * has settled. Input is posted as KeyEvent and MouseEvent objects on the event thread. Menu
 * commands go through actionPerformed, either synchronously or on a helper thread when they open a
 * modal dialog.
 */
package com.talrorel.ui;

import static com.talrorel.ui.Swing3270BaseTest.click;
import static com.talrorel.ui.Swing3270BaseTest.dialog;
import static com.talrorel.ui.Swing3270BaseTest.find;
import static com.talrorel.ui.Swing3270BaseTest.text;
import static com.talrorel.ui.Swing3270BaseTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.TelnetHost;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The VT window against the real telnet host on 127.0.0.1:2323 (telnetd giving bash), driven as a
 * user drives it. Needs a display (xvfb-run).
 */
class SwingVtTest {

    /** The inetd this class started when nothing listened on the port, else null. */
    static Process inetd;
    /**
     * Set by open and read by every helper and by closeFrame. Each test replaces it, so no window
     * carries over between tests.
     */
    SwingVt frame;

    @BeforeAll
    static void telnetHost() throws Exception {
        inetd = TelnetHost.start();
    }

    @AfterAll
    static void stopHost() {
        if (inetd != null) {
            inetd.destroy();
        }
    }

    @AfterEach
    void closeFrame() throws Exception {
        // Cleanup goes through the 3270 base test's static close, applied to this class's frame.
        Swing3270BaseTest.close(frame);
    }

    /** A window as main makes it, aimed at the telnet host. */
    SwingVt open(boolean dialog) throws Exception {
        frame = new SwingVt(SwingVt.class);
        frame.getProps().set("talrorel.host", "127.0.0.1");
        frame.getProps().set("talrorel.port", "2323");
        frame.getProps().set("talrorel.terminal", "VT100");
        // connectDialog decides whether Open Session asks with a dialog first or connects straight
        // away with the properties set here.
        frame.getProps().set("connectDialog", String.valueOf(dialog));
        return frame;
    }

    void connected() throws Exception {
        open(false);
        act("Open Session");
        // Being connected is not enough to count as ready: the wait also needs a shell prompt
        // before the cursor.
        waitFor(() -> frame.isConnected() && prompt());
    }

    /** True when the text before the cursor ends in a shell prompt. */
    boolean prompt() {
        AbstractPanel panel = frame.getPanel();
        // Before any output, cursorLocation can be null, and that counts as no prompt.
        if (panel.cursorLocation == null) {
            return false;
        }
        // Only the text left of the cursor is checked. For example, a row reading "$ " with the
        // cursor at column 2 matches, whatever remains to the right.
        String line = row(panel.cursorLocation.getRow()).substring(0, panel.cursorLocation.getColumn());
        return line.endsWith("# ") || line.endsWith("$ ");
    }

    String row(int row) {
        AbstractPanel panel = frame.getPanel();
        // screenText holds rows one after another, so row r starts at r * columns. With 80
        // columns, row 2 is characters 160 to 239.
        return new String(panel.screenText, row * panel.columns, panel.columns);
    }

    /** The first row whose text, without trailing blanks, is the line; -1 if none. */
    int rowOf(String line) {
        // The loop bound r * columns < length stops after the last full row of the buffer.
        for (int r = 0; r * frame.getPanel().columns < frame.getPanel().screenText.length; r++) {
            if (row(r).stripTrailing().equals(line)) {
                return r;
            }
        }
        return -1;
    }

    void act(String command) throws Exception {
        // invokeAndWait returns only when the command finishes, so a command that opens a modal
        // dialog would stall here. Those commands are run on their own thread instead.
        SwingUtilities.invokeAndWait(() -> frame.actionPerformed(
            new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
    }

    /** Presses a key; waits at most 10 s for it, as a notice it raises may hold the event thread. */
    void key(int code, char c, int modifiers, int location) throws Exception {
        AbstractPanel panel = frame.getPanel();
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater with a latch is used instead of invokeAndWait. If the key raises a notice
        // that holds the event thread, the test continues after 10 seconds and can find the
        // dialog. The await's result is ignored on purpose.
        SwingUtilities.invokeLater(() -> {
            panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
                code, c, location));
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
    }

    void key(int code) throws Exception {
        key(code, KeyEvent.CHAR_UNDEFINED, 0, KeyEvent.KEY_LOCATION_STANDARD);
    }

    void line(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Each character is paired with the key code that produces it, so the event looks like
            // a real keystroke carrying that character.
            key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0, KeyEvent.KEY_LOCATION_STANDARD);
        }
        key(KeyEvent.VK_ENTER, '\n', 0, KeyEvent.KEY_LOCATION_STANDARD);
    }

    void mouse(int id, int row, int col) throws Exception {
        AbstractPanel p = frame.getPanel();
        // Only drags carry BUTTON1_DOWN_MASK. The point is one pixel right of the left edge at
        // (col + 1) character widths and one pixel above (row + 1) line heights: for row 5, column
        // 0, an 8-pixel width and a 16-pixel height, that is x 9, y 95.
        SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
            (col + 1) * p.charWidth + 1, (row + 1) * p.lineHeight - 1, 1, false)));
    }

    @Test
    void opensWithNothingThrownBeforeAnyHost() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions thrown on any thread, including painting and
        // blink timers on the event thread. It is restored in finally so later tests keep normal
        // reporting.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            open(true);
            Thread.sleep(1200); // paints and blink ticks
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(List.of(), thrown);
        assertTrue(frame.isShowing());
        assertEquals("Talrorel VT - swingVT", frame.getTitle());
        assertFalse(frame.isConnected());
    }

    @Test
    void openSessionDialogConnectsAndOutputIsDrawnWithAttributes() throws Exception {
        open(true);
        act("Open Session...");
        Dialog d = dialog("Open Session");
        SwingUtilities.invokeAndWait(() -> {
            // Field 1 is the port. Combo 0 picks the terminal type.
            find(d, JTextField.class, new ArrayList<>()).get(1).setText("2323");
            find(d, JComboBox.class, new ArrayList<>()).get(0).setSelectedIndex(4); // VT220
            NumberSpinner rows = find(d, NumberSpinner.class, new ArrayList<>()).get(0);
            // 29 is typed into the rows spinner's editor, and then its up arrow is clicked. The
            // assertions expect 30 rows, a screen buffer of 30 * 80 cells.
            find(rows, JTextField.class, new ArrayList<>()).get(0).setText("29"); // typed, then stepped up
            ArrowButton up = find(d, ArrowButton.class, new ArrayList<>()).get(0);
            up.dispatchEvent(new MouseEvent(up, MouseEvent.MOUSE_CLICKED, 0, 0, 3, 3, 1, false));
        });
        click(d, "OK");
        waitFor(() -> frame.isConnected() && prompt());
        assertEquals("VT220", frame.getProps().get("talrorel.terminal", null));
        assertEquals("30", frame.getProps().get("talrorel.rows", null));
        assertEquals(30 * 80, frame.getPanel().screenText.length);
        // The shell prints AB with SGR 1, 4, 7 and 44 (bold, underline, reverse, blue background).
        // It then resets and prints CD with 33 and 41 (yellow on red), and resets again. Java's
        // doubled backslashes send a single backslash-e to printf.
        line("printf '\\e[1;4;7;44mAB\\e[0;33;41mCD\\e[0m\\n'");
        waitFor(() -> rowOf("ABCD") >= 0 && prompt());
        AbstractPanel panel = frame.getPanel();
        // AB starts at column 0 of its row and CD at column 2, so those are the cells whose
        // attributes are checked.
        short ab = panel.attributes[rowOf("ABCD") * 80];
        assertTrue(FeatureHelper.isBold(ab) && FeatureHelper.isUnderline(ab) && FeatureHelper.isReverse(ab));
        assertEquals(FeatureHelper.COLOR_BLUE, FeatureHelper.getBackground(ab));
        short cd = panel.attributes[rowOf("ABCD") * 80 + 2];
        assertFalse(FeatureHelper.isBold(cd) || FeatureHelper.isReverse(cd));
        assertEquals(Color.red, panel.getBackgroundColor(cd));
        assertEquals(Color.yellow, panel.getForegroundColor(cd));
    }

    @Test
    void acceptedDialogKeepsTheKeyFileAndAPlainBackslashU() throws Exception {
        open(true);
        act("Open Session");
        Dialog d = dialog("Open Session");
        List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
        SwingUtilities.invokeAndWait(() -> {
            // In the VT dialog the SSL box is the third checkbox, and field 2 holds the answerback
            // text.
            find(d, JCheckBox.class, new ArrayList<>()).get(2).doClick(); // SSL
            fields.get(2).setText("ab\\u12");
            fields.get(3).setText("missing.p12");
            fields.get(4).setText("pw");
        });
        click(d, "OK");
        waitFor(() -> "missing.p12".equals(frame.getProps().get("talrorel.ssl.keyFile", null)));
        assertEquals("pw", frame.getProps().get("talrorel.ssl.keyPassword", null));
        // The answerback keeps its backslash and the letters after it as typed. It is not read as
        // a Unicode escape.
        assertEquals("ab\\u12", frame.getProps().get("answerback", null));
    }

    @Test
    void rowsOutsideTheRangeAreRefused() throws Exception {
        open(true);
        act("Open Session");
        Dialog d = dialog("Open Session");
        SwingUtilities.invokeAndWait(() -> {
            find(d, JComboBox.class, new ArrayList<>()).get(0).setSelectedIndex(5);
            // 52 rows for the type chosen at index 5 is rejected with an error dialog, and no
            // connection is made.
            find(d, NumberSpinner.class, new ArrayList<>()).get(0).setValue(52);
        });
        click(d, "OK");
        Dialog error = dialog("Open Session Error");
        assertTrue(text(error).contains("Invalid numer of rows: 52"), text(error));
        click(error, "OK");
        Thread.sleep(300);
        assertFalse(frame.isConnected());
    }

    @Test
    void keysReachTheShellAndCopyPasteWork() throws Exception {
        connected();
        // Typing a stray letter, erasing it with Back Space, and then sending the last letter with
        // Enter shows that Back Space reaches the shell's line editing, so "abc" is echoed.
        for (char c : "echo abX".toCharArray()) {
            key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0, KeyEvent.KEY_LOCATION_STANDARD);
        }
        key(KeyEvent.VK_BACK_SPACE);
        line("c");
        waitFor(() -> rowOf("abc") >= 0 && prompt());
        // cat -v shows the escape character as ^[. F1 gives ESC O P, Up gives ESC [ A, keypad 5
        // gives a plain 5, and F12 gives ESC [ 24 ~. The keypad Enter ends the line so cat echoes
        // it.
        line("cat -v");
        key(KeyEvent.VK_F1);
        key(KeyEvent.VK_UP);
        key(KeyEvent.VK_NUMPAD5, '5', 0, KeyEvent.KEY_LOCATION_NUMPAD);
        key(KeyEvent.VK_F12);
        key(KeyEvent.VK_ENTER, '\n', 0, KeyEvent.KEY_LOCATION_NUMPAD);
        waitFor(() -> rowOf("^[OP^[[A5^[[24~") >= 0);
        key(KeyEvent.VK_D, (char) 4, InputEvent.CTRL_DOWN_MASK, KeyEvent.KEY_LOCATION_STANDARD); // EOF ends cat
        waitFor(this::prompt);
        // drag over "abc", copy, then paste a command
        int abc = rowOf("abc");
        // Pressing at column 0 and dragging to column 2 marks the three letters, and Copy puts
        // exactly "abc" on the system clipboard.
        mouse(MouseEvent.MOUSE_PRESSED, abc, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, abc, 2);
        act("Copy");
        Clipboard clip = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        assertEquals("abc", clip.getData(DataFlavor.stringFlavor));
        // The shell expands $((1+1)) to 2, so "pa2sted" appearing shows the pasted text reached
        // the shell as typed input.
        clip.setContents(new StringSelection("echo pa$((1+1))sted"), null);
        act("Paste");
        key(KeyEvent.VK_ENTER, '\n', 0, KeyEvent.KEY_LOCATION_STANDARD);
        waitFor(() -> rowOf("pa2sted") >= 0);
        waitFor(this::prompt);
        // a full-screen program draws and quits with q
        line("top");
        // top's process list is taken as drawn once a " root " entry shows anywhere on the screen,
        // and q must bring back the prompt.
        waitFor(() -> new String(frame.getPanel().screenText).contains(" root "));
        key(KeyEvent.VK_Q, 'q', 0, KeyEvent.KEY_LOCATION_STANDARD);
        waitFor(this::prompt);
        new Thread(() -> frame.actionPerformed(new ActionEvent(frame, 0, "Keyboard Mapping"))).start();
        Dialog map = dialog("Keyboard Mapping");
        // The VT key map lists VT key names such as KEYPAD 5 and F12.
        assertTrue(text(map).contains("KEYPAD 5") && text(map).contains("F12"), text(map));
        click(map, "OK");
    }

    @Test
    void shellThatExitsShowsTheDisconnectedNotice() throws Exception {
        connected();
        // Exiting the shell makes the host close the connection, and the notice names no address
        // here, just "Host".
        line("exit");
        Dialog gone = dialog("Disconnected");
        assertTrue(text(gone).contains("Host has disconnected."), text(gone));
        click(gone, "OK");
        waitFor(() -> !frame.isConnected());
    }
}
