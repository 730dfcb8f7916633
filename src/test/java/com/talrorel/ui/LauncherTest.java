/*
 * Each test runs this class's main in a child JVM through child, which waits up to 60 s, kills a
 * hung child and keeps the merged output in output for the assertions. main has two paths. In
 * window mode it is a caller program with a session window. Otherwise it starts a daemon thread
 * that clicks through dialogs and, in props or exit mode, drives the frame once it shows, then
 * hands the remaining arguments to Launcher.main. The host port comes from Swing3270BaseTest,
 * which starts before all tests and stops after them.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Emulator3270;
import com.talrorel.Key;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Launcher and Exit in a child JVM, since both end the process. The child answers each dialog
 * it meets with the button named after the mode and prints the dialog's text.
 */
class LauncherTest {

    /**
     * Runs Launcher.main in the child; args[0] is the mode: usage, props or exit. In mode window
     * it is a caller program with a session window (port args[1]) that the host closes and it opens
     * again once the window shows its message; it ends by itself after abort.
     */
    public static void main(String[] args) throws Exception {
        // Launcher receives only the arguments after the mode.
        String mode = args[0];
        if (mode.equals("window")) {
            // Window mode opens the session twice, typing 7 and then 9 at position (4, 11). After
            // 9 it prints how many windows show and whether the screen says "count doubled 18";
            // the test expects "SHOWING 1 true".
            Emulator3270 session = new Emulator3270("127.0.0.1", null, Integer.parseInt(args[1]));
            session.getProperties().set("window", "true");
            for (String count : new String[] { "7", "9" }) {
                session.open();
                session.writePosition(4, 11, count);
                session.writeKey(Key.ENTER);
                // Waits for a change and then for unlock, each for up to 5000.
                session.waitForChange(5000);
                session.waitForUnlock(5000);
                if (count.equals("9")) {
                    System.out.println("SHOWING " + Arrays.stream(Window.getWindows()).filter(Window::isShowing).count()
                        + " " + new String(session.readScreenText()).contains("count doubled 18"));
                }
                // After PF3, the loop waits until a dialog shows (the window's message) before the
                // next open.
                session.writeKey(Key.PF3);
                while (Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof Dialog && w.isShowing())) {
                    Thread.sleep(50);
                }
            }
            // No System.exit here: the test expects exit 0, so the JVM must end by itself after
            // abort.
            session.abort();
            return;
        }
        // Every 100 ms, looks for showing dialogs and answers them.
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing()) {
                            Dialog d = (Dialog) w;
                            try {
                                // The 200 ms pause gives the dialog time to lay out. If reading or
                                // clicking fails, the catch skips the dialog until the next round.
                                Thread.sleep(200);
                                String text = Swing3270BaseTest.text(d).replace('\n', ' ');
                                // Exit mode confirms with Yes and every other mode presses OK. The
                                // text is printed as "DIALOG title: text", with newlines turned
                                // into spaces.
                                Swing3270BaseTest.click(d, mode.equals("exit") ? "Yes" : "OK");
                                System.out.println("DIALOG " + d.getTitle() + ": " + text);
                            } catch (Throwable e) {
                                // not laid out yet: next round
                            }
                        }
                    }
                    // Once the frame shows, fires "Open Session" on the event thread and waits
                    // until connected. It then prints the port, getScreenText(0, 1, 20) and the
                    // SSL label text, and exits 0.
                    if (mode.equals("props") && shown()) {
                        AbstractSwing frame = (AbstractSwing) AbstractSwing.UI;
                        SwingUtilities.invokeAndWait(() -> frame.actionPerformed(
                            new ActionEvent(frame, 0, "Open Session")));
                        Swing3270BaseTest.waitFor(() -> frame.isConnected());
                        System.out.println("CONNECTED " + frame.getProps().get("talrorel.port", null)
                            + " " + frame.getSession().getScreenText(0, 1, 20)
                            + ((javax.swing.JLabel) frame.getSslComponent()).getText());
                        System.exit(0);
                    } else if (mode.equals("exit") && shown()) {
                        AbstractSwing frame = (AbstractSwing) AbstractSwing.UI;
                        // Exit runs on its own thread because it opens a confirmation dialog that
                        // this thread must stay free to answer. Setting UI to null makes shown
                        // false, so Exit is not fired again.
                        new Thread(() -> frame.actionPerformed(new ActionEvent(frame, 0, "Exit"))).start();
                        AbstractSwing.UI = null;
                    }
                }
            } catch (Exception e) {
                // Any failure ends the child with status 3, which the tests never expect.
                e.printStackTrace();
                System.exit(3);
            }
        });
        // Daemon, so this thread never keeps the child alive.
        answer.setDaemon(true);
        answer.start();
        Launcher.main(Arrays.copyOfRange(args, 1, args.length));
    }

    static boolean shown() {
        return AbstractSwing.UI != null && ((AbstractSwing) AbstractSwing.UI).isShowing();
    }

    /**
     * Output of the last child that ended in time.
     */
    static String output;

    static int child(String... args) throws Exception {
        // Unlike the TLS tests, "java" is resolved from the PATH.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
            LauncherTest.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // A child still running after 60 s is killed, and the test fails.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("child did not end");
        }
        output = new String(p.getInputStream().readAllBytes());
        return p.exitValue();
    }

    @BeforeAll
    static void startHost() throws Exception {
        Swing3270BaseTest.startHost();
    }

    @AfterAll
    static void stopHost() {
        Swing3270BaseTest.stopHost();
    }

    @Test
    void malformedArgumentShowsUsageAndExitsWithOne() throws Exception {
        // "-Dtalrorel.host" has no "=value" and is malformed; the usage dialog is answered with
        // OK, and the child exits 1.
        assertEquals(1, child("usage", "-Dtalrorel.host"));
        assertTrue(output.contains("DIALOG Talrorel 3270 Error: ")
            && output.contains("Usage: [-D<property>=<value>] [profile]"), output);
        // Two positional arguments exit 1 too, since usage allows one profile.
        assertEquals(1, child("usage", "one", "two"));
    }

    @Test
    void settingsReachTheSession() throws Exception {
        int port = Swing3270BaseTest.port;
        // The output serves as the message if the exit code is not 0.
        assertEquals(0, child("props", "-Dtalrorel.host=127.0.0.1", "-Dtalrorel.port=" + port,
            "-DconnectDialog=false"), output);
        assertTrue(output.contains("CONNECTED " + port + " Stand-in TN3270 host"), output);
    }

    @Test
    void sessionWindowGoesWithAbortAndTheProgramEnds() throws Exception {
        assertEquals(0, child("window", String.valueOf(Swing3270BaseTest.port)), output);
        assertTrue(output.contains("SHOWING 1 true"), output);
    }

    @Test
    void exitAsksAndExits() throws Exception {
        // The child must exit 0 once the confirmation is answered with Yes.
        assertEquals(0, child("exit"), output);
        assertTrue(output.contains("DIALOG Exit Program: Are you sure you want to exit Talrorel 3270?"), output);
    }
}
