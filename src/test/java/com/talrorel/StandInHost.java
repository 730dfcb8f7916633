/*
 * Starts stubs/Tn3270Host.java with java's source launcher on port 0 plus any extra arguments. It
 * learns the port from the child's "listening on" line, then drains the remaining output, and
 * close destroys the process.
 */
package com.talrorel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in TN3270 host (stubs/Tn3270Host.java) as a child process on a free port.
 */
public class StandInHost implements AutoCloseable {

    private final Process process;

    public final int port;

    public StandInHost(String... extra) throws Exception {
        // The path is relative, so it resolves against the working directory.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/Tn3270Host.java", "0"));
        command.addAll(Arrays.asList(extra));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Lines are skipped until the listening line; null means the child ended first.
        while ((line = in.readLine()) != null && !line.startsWith("listening on ")) {
        }
        if (line == null) {
            throw new IllegalStateException("stand-in host did not start");
        }
        // Takes the text after the last colon; a line ending ":40123" gives port 40123.
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        // Keeps reading so the child never blocks on a full output pipe. The daemon flag stops
        // this thread from keeping the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (in.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    public void close() {
        process.destroy();
    }
}
