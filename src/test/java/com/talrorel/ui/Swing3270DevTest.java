/*
 * Drives the Swing 3270 window through development mode, key map loading, a session that opens its
 * own window, and a cancelled print. The host, the shared frame and the helpers come from
 * Swing3270BaseTest. Each test works by posting action commands or synthetic input events, then
 * waiting until the screen text, the status line or a dialog shows the result.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Emulator3270;
import com.talrorel.Key;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Development mode, key map settings and a session's own window; host from Swing3270BaseTest. */
class Swing3270DevTest extends Swing3270BaseTest {

    @Test
    void pauseSpeedsAndPositionDialogInDevelopmentMode() throws Exception {
        // Built from the class alone, the window's title ends in "swing3270". The properties set
        // below must be in place before "Open Session", because connectDialog false lets it
        // connect without asking.
        frame = new Swing3270(Swing3270.class);
        assertEquals("Talrorel 3270 - swing3270", frame.getTitle());
        frame.getProps().set("talrorel.host", "127.0.0.1");
        frame.getProps().set("talrorel.port", String.valueOf(port));
        frame.getProps().set("connectDialog", "false");
        act("Open Session");
        waitFor(() -> frame.isConnected() && screen().contains("Stand-in"));
        // The first Pause stops the session from handling host traffic, and the second Pause lets
        // it go on, so PA1 is sent while paused and its answer only shows up after resuming.
        act("Pause");
        assertTrue(frame.isPaused() && status().contains(" Paused"), status());
        frame.getSession().writeKey(Key.PA1);
        // A full second is long enough for the host's answer to PA1 to have arrived, so its
        // absence shows the pause held it back.
        Thread.sleep(1000);
        assertFalse(screen().contains("PA1 pressed"));
        act("Pause");
        waitFor(() -> screen().contains("PA1 pressed"));
        // Each speed command sets the frame's speed to the matching constant in AbstractSwing.
        act("Slow");
        assertEquals(AbstractSwing.SLOW_SPEED, frame.getSpeed());
        act("Medium");
        assertEquals(AbstractSwing.MEDIUM_SPEED, frame.getSpeed());
        act("Fast");
        assertEquals(AbstractSwing.FAST_SPEED, frame.getSpeed());
        AbstractPanel panel = frame.getPanel();
        // A right-button press is posted at an x of 13 character widths and a y of 5 pixels into
        // the fourth line. The Position Information dialog is expected to report that cell as row
        // 3, column 12, inside an unprotected 20-character field.
        SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED,
            0, InputEvent.BUTTON3_DOWN_MASK, 13 * panel.charWidth, 3 * panel.lineHeight + 5, 1, true,
            MouseEvent.BUTTON3)));
        Dialog info = dialog("Position Information");
        String text = text(info);
        assertTrue(text.contains("Row: 3") && text.contains("Column: 12") && text.contains("Field Number: ")
            && text.contains("Field Offset: 1") && text.contains("Field Length (no attribute): 20")
            && text.contains("Protected: false") && text.contains("Screen CRC: 0x"), text);
        click(info, "OK");
    }

    @Test
    void keyMapSettingLoadsAFileOrTheExtraMap() throws Exception {
        File map = File.createTempFile("hwin", ".keymap");
        map.deleteOnExit();
        // Key names and strokes use '+' for spaces. The assertions show "ERASE+INPUT" is read as
        // ERASE INPUT and "ctrl+pressed+P" as the stroke "ctrl pressed P".
        Files.writeString(map.toPath(), "PF24=ctrl+pressed+P\nERASE+INPUT=alt+pressed+E\n");
        for (String setting : new String[] {map.getPath(), ":extra:"}) {
            // The same property takes either a file path or ":extra:". It is cleared in finally
            // right after open, so the map checked below must have been read while the window was
            // built.
            System.setProperty("talrorel.emulator.keymap", setting);
            try {
                open(false);
            } finally {
                System.clearProperty("talrorel.emulator.keymap");
            }
            com.talrorel.util.LinkedHashMap keys = frame.getPanel().getKeyMap();
            if (setting.equals(":extra:")) {
                assertEquals("PA1", String.valueOf(keys.get(KeyStroke.getKeyStroke("PAGE_UP"))));
                assertEquals("CLEAR", String.valueOf(keys.get(KeyStroke.getKeyStroke("PAUSE"))));
            } else {
                assertEquals("PF24", String.valueOf(keys.get(KeyStroke.getKeyStroke("ctrl pressed P"))));
                assertEquals("ERASE INPUT", String.valueOf(keys.get(KeyStroke.getKeyStroke("alt pressed E"))));
            }
            // Enter keeps its ENTER binding in both rounds, so loading a file or the extra map
            // adds to the base bindings.
            assertEquals("ENTER", String.valueOf(keys.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))));
            closeFrame();
            // The frame is nulled after closing, so the next round starts from a new window.
            frame = null;
        }
    }

    @Test
    void sessionWindowFollowsTheScreen() throws Exception {
        // The session name "hwinWindow" is what the window title ends in, which is how the loop
        // below finds the frame.
        Emulator3270 session = new Emulator3270("hwinWindow");
        session.getProperties().set("talrorel.host", "127.0.0.1");
        session.getProperties().set("talrorel.port", String.valueOf(port));
        // With window set to true, open shows a Swing3270 window for the session. The test has no
        // handle to that window, so it searches Frame.getFrames for a showing frame with the
        // expected title.
        session.getProperties().set("window", "true");
        session.open();
        try {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle().equals("Talrorel 3270 - hwinWindow")) {
                    frame = (Swing3270) f;
                }
            }
            waitFor(() -> screen().contains("Stand-in TN3270 host"));
            assertTrue(status().contains(" Connected"), status());
            session.writeKey(Key.PF5);
            waitFor(() -> screen().contains("PF5 pressed"));
        } finally {
            // abort runs in finally, so the session and its window are torn down even when a wait
            // or assertion fails.
            session.abort();
        }
    }

    @Test
    void printCancelledPrintsNothing() throws Exception {
        connected();
        // The print action runs on its own thread, because the modal print dialog blocks the
        // caller until it is dismissed.
        Thread print = new Thread(() -> frame.actionPerformed(new ActionEvent(frame, 0, "Print")));
        print.start();
        // The print dialog (without a print service, the notice saying so) is dismissed.
        Dialog d = dialog(null);
        // Which dialog appears depends on the machine: a notice when no print service exists,
        // answered with OK, or the print dialog, answered with Cancel.
        String button = text(d).contains("No print service") ? "OK" : "Cancel";
        click(d, button);
        // The join and the isAlive check prove the action returned after the dialog closed,
        // without waiting for printing.
        print.join(5000);
        assertFalse(print.isAlive());
    }
}
