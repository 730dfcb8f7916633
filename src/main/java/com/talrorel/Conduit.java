package com.talrorel;

import com.talrorel.util.Loggable;
import com.talrorel.util.Packet;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.LinkedList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One telnet connection to the host: a plain socket, or TLS when talrorel.ssl is true. A reader
 * thread answers the option negotiation and queues the data; with end-of-record agreed the data
 * comes in records ending at IAC EOR, otherwise as it arrives.
 */
public class Conduit {

    /**
     * Telnet command bytes; WILL through DONT, 251 to 254, are the option verbs.
     */
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, GA = 249,
            BRK = 243, SE = 240, EOR = 239;

    static final int BINARY = 0, ECHO = 1, SGA = 3, TTYPE = 24, EOR_OPTION = 25, TN3270E = 40;

    // TN3270E sub-negotiation codes (RFC 2355)
    static final int ASSOCIATE = 0, CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REASON = 5,
            REJECT = 6, REQUEST = 7, SEND = 8;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private Loggable log;

    /** The terminal type as sent, without the -E of a TN3270E type. */
    private String terminalType;

    private String deviceName;

    private boolean wantExtended;

    private boolean extended;

    private boolean records;

    private boolean closed;

    /**
     * Sequence number of the TN3270E header; only its low 16 bits are sent.
     */
    private int sequence;

    /**
     * Queued data chunks as byte arrays; also the lock and wait object for closed.
     */
    private final LinkedList received = new LinkedList();

    /**
     * The record being built; only the reader thread writes it.
     */
    private ByteArrayOutputStream current = new ByteArrayOutputStream();

    /**
     * Connects to talrorel.host / talrorel.port and starts reading. A host that cannot be reached,
     * or a port that is not one, fails with code 1.
     */
    public void open(TalrorelProperties settings, Loggable log) throws TalrorelException {
        this.log = log;
        String host = settings.get("talrorel.host");
        int port;
        // E.g. IBM-3278-2-E asks for TN3270E and is sent as IBM-3278-2.
        terminalType = settings.get("talrorel.terminal", "IBM-3278-2").toUpperCase();
        wantExtended = terminalType.endsWith("-E");
        if (wantExtended) {
            terminalType = terminalType.substring(0, terminalType.length() - 2);
        }
        deviceName = settings.get("deviceName", "");
        int timeout = settings.getInt("talrorel.connectTimeout", 10000);
        try {
            port = settings.getInt("talrorel.port", 23);
            if (settings.getBoolean("talrorel.ssl", false)) {
                SSLSocket ssl = (SSLSocket) createSocketFactory(settings).createSocket();
                socket = ssl;
                socket.connect(new InetSocketAddress(host, port), timeout);
                // The read timeout bounds only the handshake; 0 afterwards lets the reader block
                // for as long as the host is silent.
                socket.setSoTimeout(timeout);
                ssl.startHandshake();
                socket.setSoTimeout(0);
            } else {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                // Telnet sends its Data Mark as urgent data; it must stay in the stream.
                socket.setOOBInline(true);
            }
            // Nagle off, so small keystroke records go out at once.
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            // Releases a half-open socket before the error is thrown.
            close();
            throw new TalrorelException(TalrorelException.CONDUIT_ERROR,
                    "Cannot connect to " + host + ":" + settings.get("talrorel.port", "23"), e);
        } catch (java.security.GeneralSecurityException e) {
            close();
            throw new TalrorelException(TalrorelException.CONDUIT_ERROR, "Cannot set up TLS for " + host, e);
        }
        // Cleared before the reader starts, so waiters do not see the new connection as closed.
        closed = false;
        Thread reader = new Thread("Conduit " + host + ":" + port) {
            public void run() {
                readLoop();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The default factory, so the JVM's javax.net.ssl settings apply, unless a key file and its
     * password give the client key.
     */
    private SSLSocketFactory createSocketFactory(TalrorelProperties settings)
            throws java.security.GeneralSecurityException, IOException {
        String keyFile = settings.get("talrorel.ssl.keyFile", "");
        String password = settings.get("talrorel.ssl.keyPassword", "");
        if (keyFile.length() == 0) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        // The key file type follows its extension: .jks for JKS, anything else PKCS12.
        KeyStore store = KeyStore.getInstance(keyFile.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream keyIn = new FileInputStream(keyFile);
        try {
            // The same password opens the store and the key in it.
            store.load(keyIn, password.toCharArray());
        } finally {
            keyIn.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers leave the JVM's default trust in place for the host certificate.
        context.init(keys.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    public void close() {
        synchronized (received) {
            // Set under the queue lock, so threads in waitForData wake and see it.
            closed = true;
            received.notifyAll();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** True once the connection has ended and all its data has been read. */
    public boolean isClosed() {
        synchronized (received) {
            // Queued data is still handed out after the host closes; only an empty queue counts as
            // closed.
            return closed && received.isEmpty();
        }
    }

    /** True when TN3270E was agreed. */
    public boolean isExtended() {
        return extended;
    }

    /**
     * Returns the next record (end-of-record mode, TN3270E header removed) or the bytes that have
     * arrived, or an empty packet when nothing came within timeout milliseconds. Fails with code 15
     * once the host has closed the connection and all data is read.
     */
    public Packet receive(int timeout) throws TalrorelException {
        synchronized (received) {
            if (waitForData(timeout)) {
                // In record mode one record per call keeps records apart; otherwise all queued
                // chunks join into one packet.
                if (records) {
                    return new Packet((byte[]) received.removeFirst());
                }
                Packet packet = new Packet(256);
                while (!received.isEmpty()) {
                    packet.write((byte[]) received.removeFirst());
                }
                return packet;
            }
            // Reached only with no data left, so data that came before the close is always
            // returned first.
            if (closed) {
                throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Host closed the connection");
            }
            return new Packet(0);
        }
    }

    /** Waits up to timeout milliseconds for data; true when some is there. */
    public boolean waitForData(int timeout) {
        // A timeout of zero or less checks once without waiting.
        long end = System.currentTimeMillis() + timeout;
        synchronized (received) {
            while (received.isEmpty() && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Data counts even when closed, so the last bytes are still read.
            return !received.isEmpty();
        }
    }

    /**
     * Sends the data, IAC doubled; in end-of-record mode as one record (with the TN3270E header
     * when TN3270E was agreed).
     */
    public void send(Packet packet) throws TalrorelException {
        byte[] data = packet.toByteArray();
        ByteArrayOutputStream message = new ByteArrayOutputStream(data.length + 10);
        if (records && extended) {
            // Five header bytes: data type 0 with both flags 0, then the sequence high byte first;
            // sequence 65536 goes out as 0.
            int s = sequence++ & 0xFFFF;
            message.write(new byte[] { 0, 0, 0, (byte) (s >> 8), (byte) s }, 0, 5);
        }
        for (int i = 0; i < data.length; i++) {
            message.write(data[i]);
            // A data byte 255 would read as IAC, so it is doubled.
            if ((data[i] & 0xFF) == IAC) {
                message.write(IAC);
            }
        }
        // The record end is added after escaping, so its IAC stays single.
        if (records) {
            message.write(IAC);
            message.write(EOR);
        }
        write(message.toByteArray());
    }

    public void sendBreak() throws TalrorelException {
        write(new byte[] { (byte) IAC, (byte) BRK });
    }

    private void write(byte[] bytes) throws TalrorelException {
        try {
            // Caller sends and the reader's option replies share the stream; the lock keeps each
            // message whole.
            synchronized (this) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Cannot send to the host", e);
        } catch (NullPointerException e) {
            throw new TalrorelException(TalrorelException.CONDUIT_DISCONNECT_ERROR, "Not connected");
        }
    }

    /**
     * Runs on the reader thread, so a failed reply is only logged.
     */
    private void reply(int command, int option) {
        try {
            write(new byte[] { (byte) IAC, (byte) command, (byte) option });
        } catch (TalrorelException e) {
            log.warn(e.getMessage());
        }
    }

    /** Sends IAC SB option bytes IAC SE. */
    private void subnegotiate(int option, byte[] bytes) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(IAC);
        message.write(SB);
        message.write(option);
        message.write(bytes, 0, bytes.length);
        message.write(IAC);
        message.write(SE);
        try {
            write(message.toByteArray());
        } catch (TalrorelException e) {
            log.warn(e.getMessage());
        }
    }

    /** Reads the socket, strips the telnet commands and queues the data until the host closes. */
    private void readLoop() {
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // State 2 takes the option byte after a verb; state 4 is the byte after an IAC inside a
        // sub-negotiation.
        int state = 0; // 0 data, 1 IAC, 2 option verb, 3 sub-negotiation, 4 IAC in sub-negotiation
        int verb = 0;
        try {
            int n;
            // Ends when read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    int b = buffer[i] & 0xFF;
                    switch (state) {
                    case 0:
                        if (b == IAC) {
                            state = 1;
                        } else {
                            current.write(b);
                        }
                        break;
                    case 1:
                        // IAC IAC is a data 255; commands other than EOR, the verbs and SB, such
                        // as GA, are dropped.
                        state = 0;
                        if (b == IAC) {
                            current.write(b);
                        } else if (b == EOR) {
                            endRecord();
                        } else if (b >= WILL && b <= DONT) {
                            verb = b;
                            state = 2;
                        } else if (b == SB) {
                            sub.reset();
                            state = 3;
                        }
                        break;
                    case 2:
                        negotiate(verb, b);
                        state = 0;
                        break;
                    case 3:
                        if (b == IAC) {
                            state = 4;
                        } else {
                            sub.write(b);
                        }
                        break;
                    // IAC IAC inside a sub-negotiation keeps one 255; any byte but SE is kept as
                    // data.
                    default:
                        if (b == SE) {
                            subnegotiation(sub.toByteArray());
                            state = 0;
                        } else {
                            sub.write(b);
                            state = 3;
                        }
                    }
                }
                // Without records each socket read becomes one chunk; in record mode data waits
                // for IAC EOR.
                if (!records && current.size() > 0) {
                    queue(current.toByteArray());
                    current.reset();
                }
            }
        } catch (IOException e) {
            if (!closed && log != null) {
                log.info("Connection closed: " + e.getMessage());
            }
        }
        // End of stream and read errors both end the connection for waiters.
        synchronized (received) {
            closed = true;
            received.notifyAll();
        }
    }

    private void queue(byte[] data) {
        synchronized (received) {
            received.add(data);
            received.notifyAll();
        }
    }

    /** A record ended at IAC EOR; under TN3270E only 3270-DATA records are passed on. */
    private void endRecord() {
        byte[] data = current.toByteArray();
        current.reset();
        if (extended) {
            // Under TN3270E a record opens with a 5-byte header; data type 0 is 3270 data, and
            // other types and shorter records are dropped.
            if (data.length < 5 || data[0] != 0) {
                return;
            }
            byte[] body = new byte[data.length - 5];
            System.arraycopy(data, 5, body, 0, body.length);
            data = body;
        }
        queue(data);
    }

    /**
     * Accepts BINARY, EOR, TERMINAL-TYPE (and TN3270E for a -E terminal) from a 3270 host, ECHO
     * and SUPPRESS-GO-AHEAD from a VT host, and refuses the rest.
     */
    private void negotiate(int verb, int option) {
        // ECHO and SGA are accepted alongside the 3270 options; TN3270E only for a -E terminal.
        boolean accept = option == BINARY || option == EOR_OPTION || option == TTYPE || option == ECHO
                || option == SGA || (option == TN3270E && wantExtended);
        if (verb == DO) {
            // ECHO is left to the host, so DO ECHO is always answered WONT.
            reply(accept && option != ECHO ? WILL : WONT, option);
            // Record mode starts as soon as either side brings up EOR, whatever the reply.
            if (option == EOR_OPTION) {
                records = true;
            }
        } else if (verb == WILL) {
            // Only this side sends a terminal type, so WILL TTYPE is answered DONT.
            reply(accept && option != TTYPE ? DO : DONT, option);
            if (option == EOR_OPTION) {
                records = true;
            }
        } else if (verb == DONT && option == TN3270E) {
            // A host refusing TN3270E falls back to plain records.
            extended = false;
        }
    }

    private void subnegotiation(byte[] bytes) {
        if (bytes.length < 2) {
            return;
        }
        int option = bytes[0] & 0xFF;
        // Byte 1 is the TERMINAL-TYPE command; 1 is SEND.
        if (option == TTYPE && bytes[1] == 1) {
            // TERMINAL-TYPE SEND → IS type
            byte[] answer = (" " + terminalType).getBytes();
            // The leading space holds the place of the IS byte, 0.
            answer[0] = 0;
            subnegotiate(TTYPE, answer);
        } else if (option == TN3270E) {
            int command = bytes[1] & 0xFF;
            // Answers with DEVICE-TYPE REQUEST, adding CONNECT and the device name when one is
            // set.
            if (command == SEND && bytes.length > 2 && bytes[2] == DEVICE_TYPE) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                request.write(DEVICE_TYPE);
                request.write(REQUEST);
                byte[] type = terminalType.getBytes();
                request.write(type, 0, type.length);
                if (deviceName.length() > 0) {
                    request.write(CONNECT);
                    byte[] name = deviceName.getBytes();
                    request.write(name, 0, name.length);
                }
                subnegotiate(TN3270E, request.toByteArray());
            } else if (command == DEVICE_TYPE && bytes.length > 2 && bytes[2] == IS) {
                // no functions asked for: plain 3270 data with headers
                subnegotiate(TN3270E, new byte[] { FUNCTIONS, REQUEST });
            } else if (command == DEVICE_TYPE && bytes.length > 2 && bytes[2] == REJECT) {
                log.warn("TN3270E device type rejected");
                reply(WONT, TN3270E);
            } else if (command == FUNCTIONS && bytes.length > 2 && bytes[2] == IS) {
                // From here records carry and expect the 5-byte header.
                extended = true;
                records = true;
                log.info("TN3270E agreed");
            } else if (command == FUNCTIONS && bytes.length > 2 && bytes[2] == REQUEST) {
                // Answers IS with an empty function list, whatever the host asked for.
                subnegotiate(TN3270E, new byte[] { FUNCTIONS, IS });
                extended = true;
                records = true;
            }
        }
    }
}
