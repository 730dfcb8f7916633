/*
 * Tests VtSession against a real telnet host, which TelnetHost starts once for the class when none
 * listens. session builds a VT100 session with 30 rows from properties alone. awaitPrompt polls
 * until the text before the cursor ends in a shell prompt, and count counts matching rows only
 * once that prompt is back. One test types a command, recalls it from history, aborts and reopens.
 * The other puts a socat TLS listener in front of port 2323 and checks the output of main, run in
 * a child JVM that trusts the generated certificate.
 */
package com.talrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.util.TalrorelException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A VtSession with the real telnet host: telnetd giving bash on 127.0.0.1:2323, and the same
 * behind a socat TLS front.
 */
class VtSessionTest {

    /** The inetd this class started when nothing listened on the port, else null. */
    static Process inetd;

    @BeforeAll
    static void telnetHost() throws Exception {
        // start returns null when a host already listens, so stopHost destroys only an inetd
        // started here.
        inetd = TelnetHost.start();
    }

    @AfterAll
    static void stopHost() {
        if (inetd != null) {
            inetd.destroy();
        }
    }

    /**
     * Only sets properties; nothing connects until open.
     */
    static VtSession session(int port, boolean ssl) throws TalrorelException {
        VtSession session = new VtSession("hvt-vt");
        session.getProperties().set("talrorel.host", "127.0.0.1");
        session.getProperties().set("talrorel.port", String.valueOf(port));
        session.getProperties().set("talrorel.terminal", "VT100");
        session.getProperties().set("talrorel.rows", "30");
        session.getProperties().set("talrorel.ssl", String.valueOf(ssl));
        return session;
    }

    /** The text before the cursor, once it ends in a shell prompt ("# " or "$ "), within 10 s. */
    static String awaitPrompt(Session session) throws TalrorelException {
        // Keeps the last text seen, so the failure message shows where the cursor stood.
        String line = "";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            int[] at = session.getCursorRowCol();
            // at[0] is the row and at[1] the column. With the cursor at column 2 of a row "$ ls",
            // the text is "$ ", which matches.
            line = session.readScreen()[at[0]].substring(0, at[1]);
            if (line.endsWith("# ") || line.endsWith("$ ")) {
                return line;
            }
            // 200 is the wait for each round; the loop itself ends at the 10 s deadline.
            session.waitForChange(200);
        }
        throw new AssertionError("no prompt, the cursor follows: " + line);
    }

    /** How often the line stands on the screen once the shell is back at its prompt. */
    static int count(Session session, String line) throws TalrorelException {
        // Waiting for the prompt first lets the command's output finish. Rows are trimmed, so
        // padding does not matter. The echoed command line "echo hi-$((40+2))" never equals
        // "hi-42", so only output rows are counted.
        awaitPrompt(session);
        int found = 0;
        for (String row : session.readScreen()) {
            found += row.trim().equals(line) ? 1 : 0;
        }
        return found;
    }

    @Test
    void typesAtTheShellAndSendsKeys() throws Exception {
        VtSession session = session(2323, false);
        session.open();
        awaitPrompt(session);
        // Kept to compare with the prompt row after the session is reopened.
        int promptRow = session.getCursorRowCol()[0];
        // 30 comes from talrorel.rows in session.
        assertEquals(30, session.readScreen().length);
        // The arithmetic expansion means "hi-42" can only come from bash running the command, not
        // from the typed text being echoed.
        session.writeString("echo hi-$((40+2))");
        session.writeKey(com.talrorel.Key.ENTER);
        while (count(session, "hi-42") == 0) {
            session.waitForChange(200);
        }
        // Loops until a wait of 300 returns false, so late output does not mix with the history
        // recall below.
        while (session.waitForChange(300)) {
            // until the shell is quiet
        }
        session.writeKey(com.talrorel.Key.UP_ARROW);
        // UP_ARROW must bring a change to the screen within 2000.
        assertTrue(session.waitForChange(2000));
        session.writeKey(com.talrorel.Key.ENTER);
        // Allows up to 5 s for a second "hi-42" row to appear.
        for (long end = System.currentTimeMillis() + 5000; count(session, "hi-42") < 2
                && System.currentTimeMillis() < end;) {
            session.waitForChange(200);
        }
        assertEquals(2, count(session, "hi-42"));
        session.abort();
        // After abort, reading the screen must throw.
        assertThrows(TalrorelException.class, session::readScreen);
        // opened again, the shell's output starts from the top as the first time
        session.open();
        awaitPrompt(session);
        // The prompt lands on the same row as after the first open, so the new session's screen
        // starts afresh.
        assertEquals(promptRow, session.getCursorRowCol()[0]);
        session.abort();
    }

    @Test
    void reachesTheHostThroughTls() throws Exception {
        File dir = Files.createTempDirectory("hvt-tls").toFile();
        File keys = new File(dir, "keys.p12");
        // The SAN IP entry lets the certificate match a connection by IP address; run asserts that
        // keytool exits 0.
        run(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "vt", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        Key key = store.getKey("vt", "changeit".toCharArray());
        Certificate cert = store.getCertificate("vt");
        File pem = new File(dir, "front.pem");
        // The key and certificate go into one PEM file for socat's cert option. getEncoded yields
        // the key's PKCS#8 form, hence the "PRIVATE KEY" label.
        Files.writeString(pem.toPath(), pem("PRIVATE KEY", key.getEncoded()) + pem("CERTIFICATE", cert.getEncoded()));
        // load(null, null) creates an empty store, which then holds only the certificate as a
        // trusted entry.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("vt", cert);
        File trusted = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trusted)) {
            trust.store(out, "changeit".toCharArray());
        }
        int port;
        // Binding port 0 picks a free port, and the socket closes again so socat can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // socat accepts TLS on the port and forks for each connection, forwarding plain bytes to
        // the telnet port. verify=0 asks no certificate of the client.
        Process front = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,fork,cert="
                + pem.getPath() + ",verify=0", "TCP:127.0.0.1:2323").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Up to 50 tries, 100 ms apart: about 5 s for socat to listen.
            for (int i = 0; !canConnect(port); i++) {
                assertTrue(i < 50, "no TLS front");
                Thread.sleep(100);
            }
            // The trust store is read once a JVM, so the session runs in a child JVM.
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djavax.net.ssl.trustStore=" + trusted.getPath(), "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-cp", System.getProperty("java.class.path"), VtSessionTest.class.getName(), String.valueOf(port))
                    .redirectErrorStream(true).start();
            // Reads all output before waiting, so the child cannot block on a full pipe;
            // readAllBytes returns once the child closes the stream.
            String output = new String(child.getInputStream().readAllBytes());
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
            // The child prints the line only when exactly one "tls-42" row appeared.
            assertTrue(output.contains("tls-42\n"), output);
        } finally {
            // Stops socat whether or not the assertions hold.
            front.destroy();
        }
    }

    /** The child JVM of reachesTheHostThroughTls: a session through the TLS front on the port. */
    public static void main(String[] args) throws Exception {
        // Port args[0] is the TLS front, and ssl is true.
        VtSession session = session(Integer.parseInt(args[0]), true);
        session.open();
        awaitPrompt(session);
        session.writeString("echo tls-$((40+2))");
        session.writeKey(com.talrorel.Key.ENTER);
        for (long end = System.currentTimeMillis() + 5000; count(session, "tls-42") == 0
                && System.currentTimeMillis() < end;) {
            session.waitForChange(200);
        }
        if (count(session, "tls-42") == 1) {
            System.out.println("tls-42");
        }
        session.abort();
    }

    static String pem(String type, byte[] data) {
        // The MIME encoder breaks lines at 64 characters with "\n" and adds no trailing separator,
        // hence the "\n" before the END line.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data)
                + "\n-----END " + type + "-----\n";
    }

    /**
     * Any failure to connect counts as nothing listening.
     */
    static boolean canConnect(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Output is read before waitFor so the pipe cannot fill; it becomes the message if the exit
     * code is not 0.
     */
    static void run(ProcessBuilder builder) throws Exception {
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
