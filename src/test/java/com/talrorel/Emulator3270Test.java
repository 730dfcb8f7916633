/*
 * Drives the Emulator3270 session API against one StandInHost that is started before the first
 * test and closed after the last. Each test opens its own session through open(), which stores it
 * in the session field so the after-each hook can abort it even when an assertion fails part way.
 * The tests read the first screen and its fields, type and send keys and then wait for the reply,
 * edit fields locally, check the error codes thrown, open a named session over TN3270E while
 * capturing its log, and finally talk to a bare socket server that sends a single hand-built
 * screen.
 */
package com.talrorel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.OptionConverter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The 3270 session API against the stand-in host.
 */
class Emulator3270Test {

    /**
     * Shared by every test: started in startHost before any test runs and closed in stopHost after
     * all of them.
     */
    static StandInHost host;

    Emulator3270 session;

    @BeforeAll
    static void startHost() throws Exception {
        host = new StandInHost();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Runs after every test, passing or failing, so that a session left open does not carry over
     * into the next test; the field is null when a test never assigned it.
     */
    @AfterEach
    void close() {
        if (session != null) {
            session.abort();
        }
    }

    /**
     * Assigns the field before calling open, so a session whose open fails is still aborted after
     * the test.
     */
    Emulator3270 open() throws Exception {
        session = new Emulator3270("127.0.0.1", null, host.port);
        session.open();
        return session;
    }

    @Test
    void readsTheFirstScreenAndItsFields() throws Exception {
        open();
        assertEquals("3270", session.getProperties().getProperty("talrorel.product"));
        String[] screen = session.readScreen();
        assertEquals(24, screen.length);
        assertEquals(" Stand-in TN3270 host", screen[0].trim().isEmpty() ? "" : screen[0].substring(0, 21));
        assertTrue(screen[1].contains("IBM-3278-2  TN3270  24x80"), screen[1]);
        assertEquals(24 * 80, session.readScreenText().length);
        assertEquals("Name", session.getScreenText(3, 1, 4));
        // The cursor starts on the Name field's first cell, the same row 3, column 11 that the
        // field reports below.
        assertArrayEquals(new int[] { 3, 11 }, session.getCursorRowCol());
        assertEquals(session.createLocation(3, 11), session.readCursorLocation());

        Field[] fields = session.readFields();
        // The field list also holds the protected label fields, which is why the input fields fall
        // at indexes 3, 6 and 9.
        Field name = fields[3], count = fields[6], password = fields[9];
        assertEquals(3, name.getRow());
        assertEquals(11, name.getColumn());
        assertEquals(20, name.getValue().length());
        assertFalse(name.isProtected());
        assertTrue(count.isNumeric());
        assertFalse(password.isVisible());
        assertTrue(fields[0].isProtected() && fields[0].isIntensified() && fields[0].isSelectable());
        // The offset is 4 because column 15 minus the field's start column 11 gives 4.
        assertEquals(4, name.getOffset(session.createLocation(3, 15)));
        // Shows that a Location and a Field at the same place, including fresh instances read
        // again, are equal and hash alike.
        assertTrue(new HashSet<>(List.of(session.createLocation(3, 11), name))
                .containsAll(List.of(session.readCursorLocation(), session.readFields()[3])));

        int[] offset = new int[1], length = new int[1];
        // Screen offset 3*80+15 = 255 is the cell at row 3, column 15; findField reports offset 5
        // and length 21, each one more than getOffset's 4 and the value's 20 characters.
        assertEquals(4, session.findField(3 * 80 + 15, offset, length));
        assertEquals(5, offset[0]);
        assertEquals(21, length[0]);
        assertEquals("Count", session.getFieldText(6, 1, 5));
        assertTrue(session.fieldContains("Password", new int[] { -1 }));
    }

    @Test
    void typesAndSendsEnter() throws Exception {
        open();
        Field[] before = session.readFields();
        // The CRC is taken before typing, so the later check shows that local edits alone change
        // it, before any key goes to the host.
        long crc = session.getCrc32();
        session.writePosition(3, 11, "Ann");
        session.writeKey(Key.TAB);
        // Tab moves from the Name field to the next input field, Count, at row 4, column 11.
        assertArrayEquals(new int[] { 4, 11 }, session.getCursorRowCol());
        session.writeString("21");
        assertTrue(session.readFields()[6].isModified());
        assertNotEquals(crc, session.getCrc32());

        // Enter sends the screen to the host; the two waits allow up to 5000 ms each for the new
        // screen and for the keyboard to unlock.
        session.writeKey(Key.ENTER);
        assertTrue(session.waitForChange(5000));
        assertTrue(session.waitForUnlock(5000));
        String text = new String(session.readScreenText());
        assertTrue(text.contains("Name: Ann"), text);
        assertTrue(text.contains("count doubled 42"), text);
        assertTrue(text.contains("Cursor row 5 col 14"), text);
        // Fields read before Enter are no longer valid once the host has sent a new screen.
        assertFalse(before[3].isValid());
        assertEquals(0, session.readAlarmCount());

        session.writeKey(Key.PF5);
        assertTrue(session.waitForChange(5000));
        assertTrue(session.readScreen()[23].contains("PF5 pressed"));
        // With Count now empty, this second Enter makes the host sound the alarm once, which
        // readAlarmCount counts.
        session.writeKey(Key.ENTER);
        assertTrue(session.waitForChange(5000));
        assertEquals(1, session.readAlarmCount());
        assertTrue(session.readScreen()[23].contains("Count is empty"));
    }

    @Test
    void editsLocally() throws Exception {
        open();
        session.writePosition(3, 11, "world");
        session.setCursorPosition(3, 11);
        // In insert mode, typing "hello " pushes "world" to the right within the field, giving
        // "hello world" in 11 cells.
        session.writeKey(Key.INSERT);
        assertTrue(session.isInsertOn());
        session.writeString("hello ");
        assertEquals("hello world", session.getScreenText(3, 11, 11));
        session.writeKey(Key.INSERT);
        session.writeKey(Key.HOME);
        // Delete at the field start, reached with Home, shifts the rest left and pads with a
        // blank: "ello world ".
        session.writeKey(Key.DELETE);
        assertEquals("ello world ", session.getScreenText(3, 11, 11));
        session.setCursorPosition(3, 15);
        // ERASE_EOF at column 15 blanks from there to the end of the field, so only "ello" in
        // columns 11 to 14 remains.
        session.writeKey(Key.ERASE_EOF);
        assertEquals("ello       ", session.getScreenText(3, 11, 11));
        session.writeKey(Key.RIGHT_ARROW);
        assertArrayEquals(new int[] { 3, 16 }, session.getCursorRowCol());
        // BACK_TAB inside a field goes to that field's start; the second one wraps from the first
        // input field back to the last, on row 5.
        session.writeKey(Key.BACK_TAB);
        assertArrayEquals(new int[] { 3, 11 }, session.getCursorRowCol());
        session.writeKey(Key.BACK_TAB);
        assertArrayEquals(new int[] { 5, 11 }, session.getCursorRowCol());
        session.setCursorPosition(3, 16);
        session.writePosition(4, 11, "7");
        // ERASE_INPUT blanks both the Name and Count fields and puts the cursor at the first input
        // field.
        session.writeKey(Key.ERASE_INPUT);
        assertEquals("  ", session.getScreenText(3, 11, 1) + session.getScreenText(4, 11, 1));
        assertArrayEquals(new int[] { 3, 11 }, session.getCursorRowCol());
        // Clear goes to the host, and the reply is a blank screen.
        session.writeKey(Key.CLEAR);
        assertTrue(session.waitForChange(5000));
        assertEquals("", new String(session.readScreenText()).trim());
    }

    @Test
    void failsWithTheErrorCodes() throws Exception {
        // Nothing listens on port 1: readScreen before open fails with code 3, and open fails with
        // code 1.
        Emulator3270 closed = new Emulator3270("127.0.0.1", "LU1", 1);
        assertEquals(3, assertThrows(TalrorelException.class, closed::readScreen).getError());
        assertEquals(1, assertThrows(TalrorelException.class, closed::open).getError());
        // A port that is not a number also makes open fail with code 1.
        closed.getProperties().set("talrorel.port", "32x70");
        assertEquals(1, assertThrows(TalrorelException.class, closed::open).getError());

        open();
        // Writing on row 0, where there is no input field, fails with code 9.
        assertEquals(9, assertThrows(TalrorelException.class, () -> session.writePosition(0, 5, "x")).getError());
        // While the test holds the connection's monitor, the keyboard stays locked after PA1, so
        // typing fails with code 10; once the block ends, the reply unlocks it.
        synchronized (session.connection) {
            session.writeKey(Key.PA1);
            assertEquals(10, assertThrows(TalrorelException.class, () -> session.writeString("x")).getError());
        }
        assertTrue(session.waitForUnlock(5000));
        // The first session, aborted after a second one is opened, fails with code 3 just as a
        // session that was never opened does.
        Emulator3270 aborted = session;
        open();
        aborted.abort();
        assertEquals(3, assertThrows(TalrorelException.class, aborted::readScreen).getError());
        // After PF3 the polling loop, 100 waits of 50 ms each, must end by throwing code 15; if it
        // finishes without throwing, assertThrows fails.
        session.writeKey(Key.PF3);
        TalrorelException closedByHost = assertThrows(TalrorelException.class, () -> {
            for (int i = 0; i < 100; i++) {
                session.waitForChange(50);
            }
        });
        assertEquals(15, closedByHost.getError());
    }

    @Test
    void opensByNameOverTn3270EAndLogs() throws Exception {
        // Written to the class path root, so the constructor finds named3270e.properties as a
        // class path resource when no file of that name is in the working directory.
        File file = new File(new File(Emulator3270Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "named3270e.properties");
        try (Writer out = new FileWriter(file)) {
            out.write("talrorel.host=127.0.0.1\ntalrorel.port=" + host.port + "\ndeviceName=LU0042\n");
        }
        // the session's own logger named in a log4j configuration, read as log4j reads it at start
        File config = new File(file.getParentFile(), "named3270e-log4j.properties");
        try (Writer out = new FileWriter(config)) {
            out.write("log4j.logger.com.talrorel.named3270e=DEBUG\n");
        }
        // Loading Logger runs its static block, which sets log4j.configuratorClass, so the next
        // call reads the config through Logger.Configurator.
        Logger.getLogger("com.talrorel");
        OptionConverter.selectAndConfigure(config.toURI().toURL(), System.getProperty("log4j.configuratorClass"),
                LogManager.getLoggerRepository());
        try {
            // Both files are deleted once the constructor has read them, whether or not it
            // succeeded.
            session = new Emulator3270("named3270e");
        } finally {
            file.delete();
            config.delete();
        }
        // the model chosen after the session is made sizes the screen at open
        session.getProperties().set("talrorel.terminal", "IBM-3278-4-E");
        StringWriter log = new StringWriter();
        org.apache.log4j.Logger logger = LogManager.getLogger("com.talrorel.named3270e");
        logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));
        session.open();
        assertEquals(43, session.getRows());
        assertTrue(session.readScreen()[1].contains("IBM-3278-4  TN3270E LU LU0042  43x80"), session.readScreen()[1]);
        // SFE yellow (0xF6) underscore on row 8, seen by its text cells
        int cell = session.getCellAttribute(8, 3);
        assertEquals(0x22, cell & 0xFF);
        assertEquals(0x04, cell >>> 24);
        assertTrue(session.isFieldAttributeAt(8, 0));
        // Waits up to 50 × 100 ms for the DEBUG screen dump to reach the appender, since it may
        // arrive after open returns.
        for (int i = 0; i < 50 && !log.toString().contains("DEBUG Screen 1"); i++) {
            Thread.sleep(100);
        }
        String text = log.toString();
        assertTrue(text.contains("INFO Connected to 127.0.0.1:" + host.port), text);
        assertTrue(text.contains("INFO Sending Query Reply"), text);
        assertTrue(text.contains("INFO Screen 1 received"), text);
        assertTrue(text.contains("DEBUG Screen 1\n Stand-in TN3270 host"), text);
    }

    @Test
    void takesAScreenWithOneFieldAsAWholeField() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread fake = new Thread(() -> {
                try (Socket client = server.accept()) {
                    // IAC WILL EOR; Erase/Write, WCC restore, SBA 1919, SF unprotected; IAC EOR
                    client.getOutputStream().write(new byte[] { (byte) 255, (byte) 251, 25, (byte) 0xF5, (byte) 0xC2,
                            0x11, 0x5D, 0x7F, 0x1D, 0x40, (byte) 255, (byte) 239 });
                    // Reads until the client closes, keeping the socket open while the session
                    // edits locally.
                    while (client.getInputStream().read() >= 0) {
                    }
                } catch (Exception e) {
                }
            });
            fake.start();
            session = new Emulator3270("127.0.0.1", null, server.getLocalPort());
            session.open();
            session.writePosition(0, 0, "abc");
            int[] offset = new int[1], length = new int[1];
            // The screen's only field starts at the last cell and wraps around, so offset 5 lies
            // in field 1, whose length is the whole 24×80 = 1920 cells.
            assertEquals(1, session.findField(5, offset, length));
            assertEquals(1920, length[0]);
            assertEquals("abc", session.getFieldText(1, 1, 3));
            // From the last cell, ERASE_EOF still blanks "abc" on row 0, because the field wraps
            // from the end of the screen back to its start.
            session.setCursorPosition(23, 79);
            session.writeKey(Key.ERASE_EOF);
            assertEquals("   ", session.getScreenText(0, 0, 3));
        }
    }
}
