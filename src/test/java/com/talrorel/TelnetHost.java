package com.talrorel;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The real telnet host of the VT tests, telnetd giving bash on 127.0.0.1:2323: started through
 * inetutils-inetd when nothing listens there yet, and stopped by whoever started it.
 */
public class TelnetHost {

    public static final int PORT = 2323;

    /** Starts the host unless one listens already; returns the inetd started, else null. */
    public static Process start() throws Exception {
        // An existing listener is reused, and the caller then has nothing to stop.
        if (listening()) {
            return null;
        }
        Path conf = Files.createTempFile("inetd", ".conf");
        Files.writeString(conf, "127.0.0.1:" + PORT + " stream tcp nowait root /usr/sbin/telnetd telnetd -h -E /bin/bash\n");
        Process inetd = new ProcessBuilder("/usr/sbin/inetutils-inetd", "-d", conf.toString()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 100 × 100 ms = 10 s. The process is returned even if nothing listens yet,
        // so callers fail later, at connect.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
        return inetd;
    }

    /**
     * Connects and closes again; any failure counts as not listening.
     */
    static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
