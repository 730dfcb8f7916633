package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talrorel.util.I18n;

/**
 * Profiles in the 3270 window: Launcher's profile argument, the File menu items, the Open Session
 * settings in the profile, the prompt to save changes. Needs a display (xvfb-run).
 */
class ProfileTest {

    static final String USER = System.getProperty("user.name");

    @BeforeAll
    static void startHost() throws Exception {
        MacroTest.startHost();
    }

    @AfterAll
    static void stopHost() throws Exception {
        MacroTest.stopHost();
    }

    @AfterEach
    void closeFrames() throws Exception {
        for (Frame f : Frame.getFrames()) {
            // Launcher.main creates windows the list does not know about; adding them here lets
            // MacroTest.closeFrames close them as well, and the contains check keeps any window
            // from being added twice.
            if (f instanceof Swing3270 && f.isDisplayable() && !MacroTest.frames.contains(f)) {
                MacroTest.frames.add((Swing3270) f);
            }
        }
        // A new MacroTest instance serves only to call its instance method; the frames list it
        // works on is static and shared.
        new MacroTest().closeFrames();
    }

    static Swing3270 window(String profile) throws Exception {
        Swing3270 frame = new Swing3270(USER, profile);
        MacroTest.frames.add(frame);
        return frame;
    }

    /**
     * Writes the key/value pairs given in turn, so talrorel.host, elsewhere becomes
     * talrorel.host=elsewhere, into a file in the temporary home; an odd number of arguments
     * fails.
     */
    static File profile(String name, String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File file = new File(MacroTest.home, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
        return file;
    }

    static Properties load(File file) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    static void title(Swing3270 frame, String profile) throws Exception {
        // Titles take the form Talrorel 3270 - user - profile, where profile is the profile's file
        // name or untitled.
        Swing3270Test.waitFor(() -> frame.getTitle().equals("Talrorel 3270 - " + USER + " - " + profile));
    }

    /** Opens the session through the Open Session dialog, changing the fields given. */
    static List<JTextField> openSession(Swing3270 frame, String host, String port, String lu) throws Exception {
        MacroTest.act(frame, "Open Session...");
        Dialog d = Swing3270Test.dialog("Open Session");
        // The text fields come in order host, port and then the LU name at index 2.
        List<JTextField> fields = Swing3270Test.find(d, JTextField.class, new ArrayList<>());
        SwingUtilities.invokeAndWait(() -> {
            // A null host leaves host and port as the dialog filled them, so a profile's values
            // can be read back from the returned fields.
            if (host != null) {
                fields.get(0).setText(host);
                fields.get(1).setText(port);
            }
            if (lu != null) {
                Swing3270Test.find(d, JCheckBox.class, new ArrayList<>()).get(0).doClick();
                fields.get(2).setText(lu);
            }
        });
        Swing3270Test.click(d, "OK");
        // Returns only after the host banner shows, so the session is open by the time the fields
        // are read.
        MacroTest.waitFor(frame, "Stand-in TN3270 host");
        return fields;
    }

    @Test
    void profileSavedFromTheWindowStartsTheNextSession() throws Exception {
        Swing3270 frame = window(null);
        // Without a profile, the title has no profile part.
        assertEquals("Talrorel 3270 - " + USER, frame.getTitle());
        MacroTest.act(frame, "New Profile");
        title(frame, "untitled");
        openSession(frame, "127.0.0.1", String.valueOf(MacroTest.port), "LU0042");
        MacroTest.act(frame, "Save Profile");
        // Save Profile on an untitled profile opens the Save As chooser; the name saved is given
        // without an extension, and the file appears as saved.3270 in the directory the chooser
        // opened.
        File data = MacroTest.choose(I18n.getText("gui.dialog.profile.save_as.title"), "saved");
        title(frame, "saved.3270");
        File saved = new File(data, "saved.3270");
        Properties p = load(saved);
        assertEquals("127.0.0.1", p.getProperty("talrorel.host"));
        assertEquals(String.valueOf(MacroTest.port), p.getProperty("talrorel.port"));
        // The terminal model was never set in this test, so this is the value the profile gets
        // without one.
        assertEquals("IBM-3278-2-E", p.getProperty("talrorel.terminal"));
        assertEquals("LU0042", p.getProperty("deviceName"));
        // The first window is closed before Launcher opens the saved profile, so the only showing
        // Launcher below is the new one.
        closeFrames();

        Launcher.main(new String[] {saved.getPath()});
        Swing3270 next = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof Launcher && f.isShowing()) {
                next = (Swing3270) f;
            }
        }
        title(next, "saved.3270");
        // Null arguments leave the dialog as filled from the profile; the LU name reaching the
        // host shows up in the banner.
        List<JTextField> fields = openSession(next, null, null, null);
        assertEquals("127.0.0.1", fields.get(0).getText());
        assertEquals(String.valueOf(MacroTest.port), fields.get(1).getText());
        MacroTest.waitFor(next, "TN3270E LU LU0042");
    }

    @Test
    void openAndSaveAsFollowTheProfile() throws Exception {
        File other = profile("other.3270", "talrorel.host", "elsewhere", "talrorel.emulator.autoTab", "true");
        Swing3270 frame = window(null);
        MacroTest.act(frame, "Open Profile...");
        MacroTest.choose(I18n.getText("gui.dialog.profile.open.title"), other);
        title(frame, "other.3270");
        // The window's properties must take the host from the opened file.
        Swing3270BaseTest.waitFor(() -> "elsewhere".equals(frame.getProps().get("talrorel.host", null)));
        MacroTest.act(frame, "Save Profile As...");
        // The Save As chooser must open in the temporary home, where other.3270 lies.
        assertEquals(MacroTest.home, MacroTest.choose(I18n.getText("gui.dialog.profile.save_as.title"), "copy"));
        title(frame, "copy.3270");
        Properties p = load(new File(MacroTest.home, "copy.3270"));
        assertEquals("elsewhere", p.getProperty("talrorel.host"));
        // The copy keeps the host but is expected to leave out talrorel.emulator.autoTab.
        assertFalse(p.containsKey("talrorel.emulator.autoTab"));
        // Save As onto an existing profile, overwrite declined (the title is set again after it):
        // Save still writes copy.3270
        SwingUtilities.invokeAndWait(() -> frame.setTitle(""));
        MacroTest.act(frame, "Save Profile As...");
        MacroTest.choose(I18n.getText("gui.dialog.profile.save_as.title"), "other");
        Swing3270Test.click(Swing3270Test.dialog(I18n.getText("gui.dialog.profile.overwrite.title")), "No");
        title(frame, "copy.3270");
        // The port is changed directly so that Save has something new to write; talrorel.port=99
        // appearing in copy.3270 shows Save went there, and other.3270 still holding autoTab shows
        // it was not overwritten.
        frame.getProfileManager().getProperties().setProperty("talrorel.port", "99");
        MacroTest.act(frame, "Save Profile");
        Swing3270Test.waitFor(() -> MacroTest.lines(new File(MacroTest.home, "copy.3270")).contains("talrorel.port=99"));
        assertTrue(MacroTest.lines(other).contains("talrorel.emulator.autoTab=true"));
    }

    @Test
    void unsavedChangesAreOfferedForSaving() throws Exception {
        File changed = profile("changed.3270", "talrorel.host", "127.0.0.1", "talrorel.port", "1",
            "talrorel.terminal", "IBM-3278-4");
        Swing3270 frame = window(changed.getPath());
        openSession(frame, "127.0.0.1", String.valueOf(MacroTest.port), null);
        // the profile's model sizes the screen: the host's last row is the window's last
        assertEquals(43 * 80, frame.getPanel().screenText.length);
        // 43 rows of 80 columns give 3440 characters; the last row starts at 42 × 80 = 3360, where
        // the host's name prompt is expected.
        assertTrue(new String(frame.getPanel().screenText, 42 * 80, 80).contains("Type a name"));
        MacroTest.act(frame, "New Profile");
        Dialog ask = Swing3270Test.dialog(I18n.getText("gui.dialog.profile.save.title"));
        assertTrue(Swing3270Test.text(ask).contains(I18n.getText("gui.dialog.profile.save.text")));
        Swing3270Test.click(ask, "Yes");
        title(frame, "untitled");
        assertEquals(String.valueOf(MacroTest.port), load(changed).getProperty("talrorel.port"));

        // on exit, in a JVM of its own
        List<String> shown = MacroTest.child(0, "Exit Program=Yes;" + I18n.getText("gui.dialog.profile.save.title")
            + "=Yes", "profile", "talrorel.port", "4242", changed.getPath());
        // The child sets the port to 4242 and exits: the exit prompt must come first and the save
        // prompt second, each reported once, and Yes on the save writes 4242; each line is cut at
        // its first colon to drop the dialog's text.
        assertEquals(List.of("DIALOG Exit Program", "DIALOG " + I18n.getText("gui.dialog.profile.save.title")),
            shown.stream().map(s -> s.substring(0, s.indexOf(':'))).toList());
        assertEquals("4242", load(changed).getProperty("talrorel.port"));
    }

    @Test
    void unreadableProfileShowsTheErrorAndExits1() throws Exception {
        File missing = new File(MacroTest.home, "missing.3270");
        // Error mode passes only the missing path to Launcher; the error dialog must be the only
        // one shown and must name the path, and after OK the program must exit with 1.
        List<String> shown = MacroTest.child(1, "Talrorel 3270 Error=OK", "error", missing.getPath());
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("DIALOG Talrorel 3270 Error: ")
            && shown.get(0).contains(missing.getPath()), shown.get(0));
    }
}
