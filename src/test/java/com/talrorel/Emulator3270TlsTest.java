/*
 * Generates a self-signed PKCS12 key pair with keytool, runs StandInHost in TLS mode with it, and
 * checks three paths. A session in this JVM with talrorel.ssl set fails to open with error 1,
 * since the certificate is not in the default trust store. A child JVM running main gets the store
 * as its trust store and key file and must print the host's greeting. A child running LauncherTest
 * in props mode connects the window and must report the port, the greeting and the text "Secure".
 * Both children write to the same output file, and the second run truncates it.
 */
package com.talrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.util.TalrorelException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Emulator3270 with talrorel.ssl=true against the stand-in's TLS port: trusted through the
 * JVM's trust store (in a child JVM, which also gives a client key), refused without it; and the
 * 3270 window connected over TLS.
 */
class Emulator3270TlsTest {

    /** The child JVM: opens a TLS session to host port args[0] and prints the first row. */
    public static void main(String[] args) throws Exception {
        // Runs in the child JVM. The key store file also serves as the client key file, with the
        // store's password. Any exception makes main exit with a non-zero status, which the
        // parent's exit-code check catches.
        Emulator3270 session = new Emulator3270("127.0.0.1", null, Integer.parseInt(args[0]));
        session.getProperties().set("talrorel.ssl", "true");
        session.getProperties().set("talrorel.ssl.keyFile", args[1]);
        session.getProperties().set("talrorel.ssl.keyPassword", "secret");
        session.open();
        // Only row 0 is printed; the parent searches the output for the greeting.
        System.out.println(session.readScreen()[0]);
        session.abort();
    }

    @Test
    void connectsOverTls(@TempDir File dir) throws Exception {
        // Tools come from java.home, so keytool and the child java match the running JVM.
        String java = System.getProperty("java.home") + "/bin/";
        File store = new File(dir, "host.p12");
        // keytool must exit 0. The key gets alias host, CN localhost and two days of validity, and
        // inheritIO shows keytool's output in the test log.
        assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "host", "-keyalg", "RSA",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost",
                "-validity", "2").inheritIO().start().waitFor());
        // Closing the try destroys the host process, even when an assertion fails.
        try (StandInHost host = new StandInHost("--tls", store.getPath(), "secret")) {
            Emulator3270 untrusted = new Emulator3270("127.0.0.1", null, host.port);
            untrusted.getProperties().set("talrorel.ssl", "true");
            // Without a trust store that holds the new certificate, open must throw a
            // TalrorelException whose getError is 1.
            assertEquals(1, assertThrows(TalrorelException.class, untrusted::open).getError());

            File out = new File(dir, "out.txt");
            // stderr is merged into the file, so a child stack trace appears in the assertion
            // message below.
            Process child = new ProcessBuilder(java + "java", "-cp", System.getProperty("java.class.path"),
                    "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=secret",
                    "-Djavax.net.ssl.trustStoreType=PKCS12", Emulator3270TlsTest.class.getName(),
                    String.valueOf(host.port), store.getPath()).redirectErrorStream(true).redirectOutput(out).start();
            assertEquals(0, child.waitFor());
            String text = new String(Files.readAllBytes(out.toPath()));
            assertTrue(text.contains(" Stand-in TN3270 host"), text);

            // the 3270 window connected over TLS says so in its status bar
            child = new ProcessBuilder(java + "java", "-cp", System.getProperty("java.class.path"),
                    "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=secret",
                    "com.talrorel.ui.LauncherTest", "props", "-Dtalrorel.host=127.0.0.1", "-Dtalrorel.port=" + host.port,
                    "-Dtalrorel.ssl=true", "-DconnectDialog=false").redirectErrorStream(true).redirectOutput(out).start();
            assertEquals(0, child.waitFor());
            text = new String(Files.readAllBytes(out.toPath()));
            // LauncherTest prints the port, then the screen text, then the SSL label text with no
            // separator, so "Secure" follows the greeting directly.
            assertTrue(text.contains("CONNECTED " + host.port + " Stand-in TN3270 host Secure"), text);
        }
    }
}
