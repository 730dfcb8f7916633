/*
 * Tests macros end to end: each test opens Swing3270 windows connected to a StandInHost on a
 * loopback port, drives them through actions, synthetic key presses and file chooser picks, and
 * then checks both the screen text and the files written under a temporary user.home. startHost
 * must run before any window is made, because it redirects user.home and creates talrorel_data
 * there. Every window made through connected is kept in frames, so closeFrames can abort its
 * session and dispose of it after each test. ProfileTest shares home, port, frames and these
 * static helpers. Persistence across a restart is checked by child, which runs the nested Child
 * class in a separate JVM and reads back the lines it prints.
 */
package com.talrorel.ui;

import com.talrorel.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talrorel.util.I18n;

/**
 * Macros in the 3270 window against the stand-in host: record, play, edit, macro buttons.
 * Needs a display (xvfb-run). Also holds the window helpers of ProfileTest.
 */
class MacroTest {

    /**
     * Temporary directory used as user.home for every window of the class; stopHost deletes it
     * with all its contents.
     */
    static File home;
    static StandInHost host;
    static int port;
    /**
     * Windows to close after each test; connected and ProfileTest.window add to it, and
     * closeFrames empties it.
     */
    static final List<Swing3270> frames = new ArrayList<>();

    /** A temporary home (settings, talrorel_data) and the stand-in host. */
    @BeforeAll
    static void startHost() throws Exception {
        // user.home is set before any Swing3270 is created, so any later read of user.home in this
        // JVM sees the temporary directory.
        home = Files.createTempDirectory("talrorel-home").toFile();
        System.setProperty("user.home", home.getPath());
        // talrorel_data is made up front because the recording test expects the macro chooser to
        // open in it.
        new File(home, "talrorel_data").mkdir();
        host = new StandInHost();
        port = host.port;
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
        // Files.walk lists a directory before its contents, so reverse order deletes the children
        // first and each directory is empty when its turn comes.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @AfterEach
    void closeFrames() throws Exception {
        // Dialogs still showing, whether from a test that failed midway or left open by act's
        // invokeLater, are hidden first so none carries over into the next test.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                SwingUtilities.invokeAndWait(() -> w.setVisible(false));
            }
        }
        for (Swing3270 frame : frames) {
            // Only a connected window has a session: its updates are stopped before the abort, and
            // then the window is disposed of on the event thread.
            if (frame.isConnected()) {
                frame.getPanel().stopUpdates();
                frame.getSession().abort();
            }
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        frames.clear();
    }

    /** A window as Launcher makes it, connected to the stand-in without the dialog. */
    static Swing3270 connected(String profile) throws Exception {
        Swing3270 frame = new Swing3270(System.getProperty("user.name"), profile);
        frames.add(frame);
        frame.getProps().set("talrorel.host", "127.0.0.1");
        frame.getProps().set("talrorel.port", String.valueOf(port));
        frame.getProps().set("connectDialog", "false");
        act(frame, "Open Session");
        waitFor(frame, "Stand-in TN3270 host");
        // The banner can show before the keyboard is ready, so typing waits until the cursor is
        // placed and the window is no longer locked.
        Swing3270Test.waitFor(() -> frame.getPanel().cursorLocation != null && !frame.isLocked());
        return frame;
    }

    /** The action as a click gives it, on the event thread; modal dialogs are left open. */
    static void act(Swing3270 frame, String command) {
        // invokeLater returns at once, so a command that opens a modal dialog does not block the
        // test, which then finds the dialog by polling; invokeAndWait would wait until the dialog
        // closed.
        SwingUtilities.invokeLater(() -> frame.actionPerformed(
            new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
    }

    static void key(Swing3270 frame, int code, char c) throws Exception {
        AbstractPanel panel = frame.getPanel();
        // Only KEY_PRESSED is sent, with the character in it; invokeAndWait makes each key be
        // handled before the next is sent, which keeps the typed order.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel,
            KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c)));
    }

    static void type(Swing3270 frame, String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Each character becomes one press carrying its extended key code and the character
            // itself.
            key(frame, KeyEvent.getExtendedKeyCodeForChar(c), c);
        }
    }

    static void waitFor(Swing3270 frame, String text) throws Exception {
        // The whole screen buffer is one string, read on each poll from the test thread, so a
        // match may run across the end of a row.
        Swing3270Test.waitFor(() -> new String(frame.getPanel().screenText).contains(text));
    }

    /** Picks the file (a name: in the directory the chooser opened) in the file chooser dialog. */
    static File choose(String title, Object file) throws Exception {
        // Returns the directory the chooser opened rather than the picked file's, so tests can
        // assert where it started; a file argument that is neither a File nor a String fails the
        // cast.
        Dialog d = Swing3270Test.dialog(title);
        JFileChooser chooser = Swing3270Test.find(d, JFileChooser.class, new ArrayList<>()).get(0);
        File dir = chooser.getCurrentDirectory();
        File chosen = file instanceof File ? (File) file : new File(dir, (String) file);
        SwingUtilities.invokeAndWait(() -> {
            // Setting the file and approving it on the event thread ends the chooser as an OK
            // press would.
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        return dir;
    }

    static AbstractButton button(AbstractSwing frame, String command) {
        // Searches the content pane depth first and returns the first button whose action command
        // matches, such as Play macro #2.
        for (AbstractButton b : Swing3270Test.find(frame.getContentPane(), AbstractButton.class, new ArrayList<>())) {
            if (command.equals(b.getActionCommand())) {
                return b;
            }
        }
        throw new AssertionError("no button " + command);
    }

    /** Opens Edit... on the macro and returns the dialog. */
    static Dialog edit(Swing3270 frame, File macro) throws Exception {
        act(frame, "Edit...");
        choose(I18n.getText("gui.dialog.macro.select.title"), macro);
        return Swing3270Test.dialog(I18n.getText("gui.dialog.macro.edit.title"));
    }

    static List<String> rows(Dialog edit) {
        // The first JTable in the dialog holds the macro steps, and its model must be a
        // DefaultTableModel.
        DefaultTableModel model = (DefaultTableModel)
            Swing3270Test.find(edit, JTable.class, new ArrayList<>()).get(0).getModel();
        List<String> rows = new ArrayList<>();
        for (Object row : model.getDataVector()) {
            // A row's cells are joined with commas, so 3, 11 and 'A' give 3,11,'A'; the cells are
            // taken to be strings.
            rows.add(String.join(",", (List<String>) row));
        }
        return rows;
    }

    @Test
    void recordedMacroReplaysIntoANewSession() throws Exception {
        Swing3270 frame = connected(null);
        // Record... asks for the file first; the name is given as first without an extension, and
        // the file is saved as first.macro.
        act(frame, "Record...");
        File data = new File(home, "talrorel_data");
        assertEquals("talrorel_data", choose(I18n.getText("gui.dialog.macro.select.title"),
            new File(data, "first")).getName());
        Dialog started = Swing3270Test.dialog("Message");
        assertTrue(Swing3270Test.text(started).contains(I18n.getText("gui.dialog.macro_started")));
        Swing3270Test.click(started, "OK");
        Swing3270Test.waitFor(() -> Swing3270Test.noDialog("Message"));
        // A,= goes into the field at row 3 column 11, TAB moves to row 4 column 11 for 21, and
        // ENTER sends the screen; the host answers with 21 doubled.
        type(frame, "A,=");
        key(frame, KeyEvent.VK_TAB, '\t');
        type(frame, "21");
        key(frame, KeyEvent.VK_ENTER, '\n');
        waitFor(frame, "count doubled 42");
        act(frame, "Stop");
        Swing3270Test.click(Swing3270Test.dialog("Message"), "OK");
        File saved = new File(data, "first.macro");
        // The file may appear before it is complete, so the test waits for all eight lines: the
        // version line and one line for each of the seven keys A , = TAB 2 1 ENTER.
        Swing3270Test.waitFor(saved::exists);
        Swing3270Test.waitFor(() -> lines(saved).size() == 8);
        List<String> lines = lines(saved);
        assertEquals("Version=0", lines.get(0));
        for (String line : lines.subList(1, 8)) {
            // Each recorded step is stored as at least 32 uppercase hexadecimal digits; the editor
            // below shows the steps readably as row, column and key.
            assertTrue(line.matches("[0-9A-F]{32,}"), line);
        }
        Dialog edit = edit(frame, saved);
        assertEquals(List.of("3,11,'A'", "3,12,','", "3,13,'='", "3,14,TAB", "4,11,'2'", "4,12,'1'",
            "4,13,ENTER"), rows(edit));
        Swing3270Test.click(edit, I18n.getText("gui.dialog.cancel"));

        // A second window with a fresh session replays the file; the doubled count and the typed
        // name show that the keys reached the same fields.
        Swing3270 other = connected(null);
        act(other, "Play...");
        choose(I18n.getText("gui.dialog.macro.select.title"), saved);
        waitFor(other, "count doubled 42");
        assertTrue(new String(other.getPanel().screenText).contains("Name: A,="));
    }

    @Test
    void editedMacroIsAssignedToAButtonThatPlaysIt() throws Exception {
        // An empty macro that holds only the version line.
        File macro = new File(home, "edited.macro");
        Files.writeString(macro.toPath(), "Version=0\n");
        Swing3270 frame = connected(null);
        Dialog edit = edit(frame, macro);
        JTable table = Swing3270Test.find(edit, JTable.class, new ArrayList<>()).get(0);
        String insert = I18n.getText("gui.dialog.insert");
        // Four blank rows are inserted; the fourth is selected and deleted below, so three remain
        // to be saved.
        for (int i = 0; i < 4; i++) {
            Swing3270Test.click(edit, insert);
        }
        // The cells are typed loosely on purpose: the editor is expected to keep only the digits
        // of row 4, store blank positions as 0 and turn enter into ENTER, as checked after
        // reopening.
        String[][] cells = {{"3", "11", "'Bob'"}, {"row 4", "11", "'5'"}, {"", "", "enter"}, {"9", "9", "'x'"}};
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 3; c++) {
                    table.setValueAt(cells[r][c], r, c);
                }
            }
            table.setRowSelectionInterval(3, 3);
        });
        Swing3270Test.click(edit, I18n.getText("gui.dialog.delete"));
        JSpinner spinner = Swing3270Test.find(edit, JSpinner.class, new ArrayList<>()).get(0);
        // The spinner picks the macro button; 2 assigns the macro to the button whose action
        // command is Play macro #2.
        SwingUtilities.invokeAndWait(() -> spinner.setValue(2));
        Swing3270Test.click(edit, I18n.getText("gui.dialog.ok"));
        AbstractButton second = button(frame, "Play macro #2");
        // The button's tool tip gives the play tip text followed by the macro's path in quotes.
        assertEquals(I18n.getText("gui.tip.macro.play") + " '" + macro.getPath() + "'", second.getToolTipText());

        edit = edit(frame, macro);
        assertEquals(List.of("3,11,'Bob'", "4,11,'5'", "0,0,ENTER"), rows(edit));
        assertEquals(2, Swing3270Test.find(edit, JSpinner.class, new ArrayList<>()).get(0).getValue());
        Swing3270Test.click(edit, I18n.getText("gui.dialog.cancel"));
        // Clicking the button plays Bob at row 3 column 11, 5 at row 4 column 11, then ENTER; the
        // host doubles 5 to 10.
        SwingUtilities.invokeAndWait(second::doClick);
        waitFor(frame, "count doubled 10");
        assertTrue(new String(frame.getPanel().screenText).contains("Name: Bob"));
    }

    @Test
    void buttonAssignmentIsSavedOnExitAndShownAfterRestart() throws Exception {
        File macro = new File(home, "kept.macro");
        Files.writeString(macro.toPath(), "Version=0\n");
        String tip = I18n.getText("gui.tip.macro.play");
        // The first run prints button 3's tip before any path is set, showing '3', then assigns
        // the macro and exits with the exit prompt answered Yes; the second run, given '-', only
        // prints, and the path in its tip shows the assignment survived the exit.
        assertEquals("TIP " + tip + " '3'", child(0, "Exit Program=Yes", "macro", "3", macro.getPath()).get(0));
        assertEquals("TIP " + tip + " '" + macro.getPath() + "'", child(0, "Exit Program=Yes", "macro", "3", "-").get(0));
    }

    /**
     * Runs Child in a JVM of its own with the temporary home and returns the lines it printed;
     * dialogs are answered by title (answers "Title=Button;...").
     */
    static List<String> child(int exit, String answers, String... args) throws Exception {
        // The child uses the same java binary and class path, gets the temporary home as
        // user.home, and receives the dialog answers as a system property.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Danswers=" + answers,
            "-cp", System.getProperty("java.class.path"), Child.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the output, so the child's stack traces end up in the
        // failure message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        List<String> printed = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // The output is read to its end before waitFor, so the child never stalls on a full
            // pipe; every line is kept for the assertion message, but only TIP and DIALOG lines
            // are returned.
            for (String line; (line = in.readLine()) != null;) {
                out.add(line);
                if (line.startsWith("TIP ") || line.startsWith("DIALOG ")) {
                    printed.add(line);
                }
            }
        }
        p.waitFor();
        // A wrong exit code fails the test with all of the child's output; Child exits with 3 if
        // Exit has not ended it within 20 seconds.
        assertEquals(exit, p.exitValue(), String.join("\n", out));
        return printed;
    }

    /**
     * The program as started by java -jar: Launcher with args[1..]. Mode "macro n path" prints the
     * tool tip of macro button n and, unless path is "-", assigns path to it; "profile key value"
     * changes the profile; both then exit through the File menu.
     */
    static class Child {
        public static void main(String[] args) throws Exception {
            java.util.Map<String, String> answers = new java.util.HashMap<>();
            // Parses answers such as Exit Program=Yes;Title=Yes into a map from title to button
            // text, splitting at the first '='; every entry must contain '=', and no title may
            // contain one.
            for (String a : System.getProperty("answers").split(";")) {
                answers.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            }
            // The watcher polls all windows every 100 ms, reports each newly shown dialog once and
            // clicks the answer given for its title; a dialog with no answer stays open.
            Thread watcher = new Thread(() -> {
                java.util.Set<Window> seen = new java.util.HashSet<>();
                try {
                    while (true) {
                        for (Window w : Window.getWindows()) {
                            // seen.add is false for a dialog already handled, so one that stays
                            // showing is neither reported nor clicked again.
                            if (w instanceof Dialog && w.isShowing() && seen.add(w)) {
                                Dialog d = (Dialog) w;
                                Thread.sleep(200);
                                // The dialog's text goes on one line after the title and a colon;
                                // ProfileTest cuts lines at that first colon.
                                System.out.println("DIALOG " + d.getTitle() + ": "
                                    + Swing3270Test.text(d).trim().replace('\n', ' '));
                                if (answers.containsKey(d.getTitle())) {
                                    Swing3270Test.click(d, answers.get(d.getTitle()));
                                }
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // As a daemon, the watcher does not keep the JVM alive once the program exits.
            watcher.setDaemon(true);
            watcher.start();
            // The mode words are dropped before Launcher sees the arguments: macro and profile
            // drop three and error drops one, so profile talrorel.port 4242 file passes only the
            // file, and macro 3 path passes nothing.
            Launcher.main(java.util.Arrays.copyOfRange(args, args[0].equals("error") ? 1 : 3, args.length));
            AbstractSwing frame = null;
            // The window is looked up among the frames showing once Launcher.main has returned; if
            // several are showing, the last in getFrames order wins.
            for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                if (f instanceof AbstractSwing && f.isShowing()) {
                    frame = (AbstractSwing) f;
                }
            }
            final AbstractSwing window = frame;
            if (args[0].equals("macro")) {
                int n = Integer.parseInt(args[1]);
                AbstractButton b = button(window, "Play macro #" + n);
                System.out.println("TIP " + b.getToolTipText());
                if (!args[2].equals("-")) {
                    // Button n reads the setting talrorel.emulator.macro.(n-1), so button 3 uses
                    // macro.2; the value is set only after the tip has been printed.
                    Settings.getInstance(window).set("talrorel.emulator.macro." + (n - 1), args[2]);
                }
            } else {
                // The profile's properties are changed directly, so they differ from its file by
                // the time Exit runs.
                window.getProfileManager().getProperties().setProperty(args[1], args[2]);
            }
            // Exit goes through actionPerformed on the event thread, like a menu pick; any dialogs
            // it raises are answered by the watcher.
            SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(window, 0, "Exit")));
            // If Exit has not ended the JVM within 20 seconds, exit code 3 makes child's exit-code
            // assertion fail.
            Thread.sleep(20000);
            System.exit(3);
        }
    }

    /**
     * A missing or unreadable file yields an empty list instead of an exception, so polling on the
     * line count can start before the file exists.
     */
    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            return List.of();
        }
    }
}
