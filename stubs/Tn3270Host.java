// Tn3270Host.java - a stand-in for a mainframe TN3270 host, used by the tests and the README.
//
// It is not a mainframe. It speaks enough telnet (RFC 854, 856 binary, 885 end of record,
// 1091 terminal type) and TN3270 / TN3270E (RFC 1576, RFC 2355) to show a formatted 3270
// screen, read what the user typed, and answer with a screen computed from the input.
//
// Run:   java stubs/Tn3270Host.java <port> [--tls <pkcs12 file> <password>]
//        (--tls may come before or after the port.) Port 0 picks a free port. It listens on
//        127.0.0.1 only and, once listening, prints "listening on 127.0.0.1:<port>".
// TLS:   keytool -genkeypair -alias host -keyalg RSA -keystore host.p12 -storetype PKCS12
//                -storepass secret -dname CN=localhost -validity 3650
//        java stubs/Tn3270Host.java 3270 --tls host.p12 secret
//
// Negotiation: the host sends DO TN3270E. A client answering WILL TN3270E gets
// SEND DEVICE-TYPE, its DEVICE-TYPE REQUEST is granted (LU "LU0001" unless it asked for one),
// and any FUNCTIONS REQUEST is answered FUNCTIONS IS with no functions. A client answering
// WONT gets DO TERMINAL-TYPE / SEND; if its type ends in "-E", DO TN3270E is offered once more
// (answer WONT again to stay plain). Plain clients then get DO/WILL EOR and DO/WILL BINARY.
// TN3270E clients are sent a Read Partition Query first; the Usable Area reply sets the size.
//
// Screen (rows and columns 0-based; A = field attribute position):
//   row 0   A col 0 protected intensified  title "Stand-in TN3270 host"
//   row 1   A col 0 protected              terminal type, mode, size
//   row 3   A col 0 label "Name",     A col 10 unprotected (input at col 11, 20 long), A col 31 skip
//   row 4   A col 0 label "Count",    A col 10 numeric     (input at col 11,  6 long), A col 17 skip
//   row 5   A col 0 label "Password", A col 10 non-display (input at col 11,  8 long), A col 19 skip
//   row 7   A col 0 protected intensified  key help
//   row 8   A col 0 SFE protected, yellow, underscore
//   row 9   A col 0 protected              results on rows 10.. after Enter
//   last    A col 0 protected intensified  message line
// The inputs start at buffer address row * columns + 11: 251, 331, 411 on an 80-column screen.
// Enter answers with a new screen listing AID, cursor (1-based), the three fields and
// "Name length <n>, count doubled <2c>" (alarm if Count is empty or not a number);
// PA1, PA2, PA3 and PF keys write "<key> pressed" on the message line; Clear erases the
// screen; PF3 says goodbye and closes the connection.
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.*;
import javax.net.ssl.*;

public class Tn3270Host {

    public static void main(String[] args) throws Exception {
        int port = -1;
        String keystore = null, password = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls") && i + 2 < args.length) {
                keystore = args[++i];
                password = args[++i];
            } else if (port < 0 && args[i].matches("\\d{1,5}")) {
                port = Integer.parseInt(args[i]);
            } else {
                port = -1;
                break;
            }
        }
        if (port < 0 || port > 65535) {
            System.err.println("usage: java stubs/Tn3270Host.java <port> [--tls <pkcs12 file> <password>]");
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server;
        if (keystore == null) {
            server = new ServerSocket(port, 50, loopback);
        } else {
            char[] pw = password.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> new Session(s).run(), "session-" + s.getPort()).start();
        }
    }

    /** One client connection: telnet negotiation, then 3270 records until PF3 or disconnect. */
    static class Session {
        static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
        static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;
        static final int TT_IS = 0, TT_SEND = 1;
        // TN3270E subnegotiation codes (RFC 2355)
        static final int CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REQUEST = 7, SEND = 8;
        static final int CMD = 1, SUB = 2, REC = 3;
        // 3270 commands, orders and write control characters
        static final int WRITE = 0xF1, ERASE_WRITE = 0xF5, ERASE_WRITE_ALT = 0x7E, WSF = 0xF3;
        static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, IC = 0x13;
        static final int WCC_RESTORE = 0xC2, WCC_RESTORE_ALARM = 0xC6;
        // field attributes as 6-bit values (0x20 protected, 0x10 numeric, 0x0C display bits)
        static final int PROT = 0x20, PROT_BRIGHT = 0x28, SKIP = 0x30, INPUT = 0x00, NUMERIC = 0x10, HIDDEN = 0x0C;
        static final int AID_ENTER = 0x7D, AID_PA1 = 0x6C, AID_CLEAR = 0x6D, AID_PF3 = 0xF3;
        static final int AID_QUERY_REPLY = 0x88, AID_NONE = 0x60;
        static final Charset EBCDIC = Charset.forName("Cp037");
        /** 6-bit value to byte: used for 12-bit buffer addresses, attribute bytes and the WCC. */
        static final int[] CODE = {
            0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
            0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
            0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
            0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};

        final Socket sock;
        InputStream in;
        OutputStream out;
        // option state (RFC 1143 style, kept simple): what we asked for, what is on, what was answered
        final Set<Integer> doSent = new HashSet<>(), willSent = new HashSet<>();
        final Set<Integer> hisOn = new HashSet<>(), myOn = new HashSet<>();
        final Set<Integer> hisAnswered = new HashSet<>(), myAnswered = new HashSet<>();
        final ArrayDeque<byte[]> subs = new ArrayDeque<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] record;
        boolean ready, tn3270e, extended;
        String termType = "", lu = "LU0001";
        int rows = 24, cols = 80, seq;

        Session(Socket sock) {
            this.sock = sock;
        }

        void run() {
            try (sock) {
                in = new BufferedInputStream(sock.getInputStream());
                out = new BufferedOutputStream(sock.getOutputStream());
                negotiate();
                log("terminal " + termType + ", " + (tn3270e ? "TN3270E LU " + lu : "TN3270") + ", " + rows + "x" + cols);
                send(form(List.of(), "Type a name and a count, then press Enter", false));
                while (answer(nextRecord())) {
                }
                log("closed after PF3");
            } catch (EOFException e) {
                log("client disconnected");
            } catch (IOException e) {
                log("connection error: " + e);
            }
        }

        void log(String s) {
            System.err.println("[" + sock.getPort() + "] " + s);
        }

        // ---- telnet layer ----

        int read() throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            return b;
        }

        /** Reads until an option command, a subnegotiation or a whole record (IAC EOR) arrives. */
        int next() throws IOException {
            while (true) {
                int b = read();
                if (b != IAC) {
                    data.write(b);
                    continue;
                }
                int c = read();
                if (c == IAC) {
                    data.write(IAC);
                } else if (c == EOR) {
                    record = data.toByteArray();
                    data.reset();
                    return REC;
                } else if (c >= WILL && c <= DONT) {
                    option(c, read());
                    return CMD;
                } else if (c == SB) {
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    while (true) {
                        int x = read();
                        if (x == IAC && (x = read()) == SE) break;
                        sb.write(x);
                    }
                    subs.add(sb.toByteArray());
                    return SUB;
                } // NOP, GA and the rest are ignored
            }
        }

        boolean accepts(int opt, boolean his) {
            // Options other than BINARY, END-OF-RECORD, TERMINAL-TYPE and TN3270E are refused, and
            // TN3270E is refused once negotiation is over. A real host may accept more.
            if (opt == BINARY || opt == OPT_EOR) return true;
            return his && (opt == TTYPE || (opt == TN3270E && !ready));
        }

        /** Handles WILL/WONT/DO/DONT from the client, answering only when the state changes. */
        void option(int verb, int opt) throws IOException {
            boolean his = verb == WILL || verb == WONT, on = verb == WILL || verb == DO;
            Set<Integer> state = his ? hisOn : myOn, asked = his ? doSent : willSent;
            (his ? hisAnswered : myAnswered).add(opt);
            if (on) {
                if (state.contains(opt)) return;
                if (!accepts(opt, his)) {
                    command(his ? DONT : WONT, opt);
                    return;
                }
                state.add(opt);
                if (asked.add(opt)) command(his ? DO : WILL, opt);
            } else {
                asked.remove(opt);
                if (state.remove(opt)) command(his ? DONT : WONT, opt);
            }
        }

        /** Sends DO or WILL for an option unless it is already on. */
        void ask(int verb, int opt) throws IOException {
            boolean his = verb == DO;
            Set<Integer> answered = his ? hisAnswered : myAnswered;
            if ((his ? hisOn : myOn).contains(opt)) {
                answered.add(opt);
                return;
            }
            answered.remove(opt);
            (his ? doSent : willSent).add(opt);
            command(verb, opt);
        }

        void command(int verb, int opt) throws IOException {
            out.write(new byte[] {(byte) IAC, (byte) verb, (byte) opt});
            out.flush();
        }

        void subneg(int... bytes) throws IOException {
            out.write(IAC);
            out.write(SB);
            for (int b : bytes) {
                out.write(b);
                if ((b & 0xFF) == IAC) out.write(IAC);
            }
            out.write(IAC);
            out.write(SE);
            out.flush();
        }

        void waitFor(BooleanSupplier done) throws IOException {
            while (!done.getAsBoolean()) next();
        }

        /** Waits for a subnegotiation that starts with the given bytes. */
        byte[] awaitSub(int... head) throws IOException {
            while (true) {
                for (Iterator<byte[]> it = subs.iterator(); it.hasNext(); ) {
                    byte[] s = it.next();
                    boolean match = s.length >= head.length;
                    for (int i = 0; match && i < head.length; i++) match = (s[i] & 0xFF) == head[i];
                    if (match) {
                        it.remove();
                        return s;
                    }
                }
                next();
            }
        }

        static String ascii(byte[] b, int from, int to) {
            return new String(b, from, to - from, java.nio.charset.StandardCharsets.US_ASCII);
        }

        static int[] concat(int[] head, String a, int mid, String b) {
            int[] r = Arrays.copyOf(head, head.length + a.length() + 1 + b.length());
            int n = head.length;
            for (char c : a.toCharArray()) r[n++] = c & 0x7F;
            r[n++] = mid;
            for (char c : b.toCharArray()) r[n++] = c & 0x7F;
            return r;
        }

        void negotiate() throws IOException {
            ask(DO, TN3270E);
            waitFor(() -> hisAnswered.contains(TN3270E));
            if (!hisOn.contains(TN3270E)) {
                ask(DO, TTYPE);
                waitFor(() -> hisAnswered.contains(TTYPE));
                if (hisOn.contains(TTYPE)) {
                    subneg(TTYPE, TT_SEND);
                    byte[] s = awaitSub(TTYPE, TT_IS);
                    termType = ascii(s, 2, s.length);
                }
                if (termType.toUpperCase().endsWith("-E")) {
                    // an extended terminal type: offer TN3270E once more (a plain client says WONT again)
                    ask(DO, TN3270E);
                    sock.setSoTimeout(5000);
                    try {
                        waitFor(() -> hisAnswered.contains(TN3270E));
                    } catch (SocketTimeoutException e) {
                        log("no answer to the second DO TN3270E");
                    }
                    sock.setSoTimeout(0);
                }
            }
            tn3270e = hisOn.contains(TN3270E);
            ready = true;
            if (tn3270e) {
                subneg(TN3270E, SEND, DEVICE_TYPE);
                byte[] s = awaitSub(TN3270E, DEVICE_TYPE, REQUEST);
                int end = 3;
                while (end < s.length && (s[end] & 0xFF) >= 0x20) end++;
                termType = ascii(s, 3, end);
                if (end + 1 < s.length && s[end] == CONNECT) lu = ascii(s, end + 1, s.length);
                subneg(concat(new int[] {TN3270E, DEVICE_TYPE, IS}, termType, CONNECT, lu));
                awaitSub(TN3270E, FUNCTIONS, REQUEST);
                // FUNCTIONS IS with an empty list agrees to no TN3270E function: no BIND-IMAGE,
                // RESPONSES or SYSREQ, which RFC 2355 lets a host offer.
                subneg(TN3270E, FUNCTIONS, IS);
            } else {
                ask(DO, OPT_EOR);
                ask(WILL, OPT_EOR);
                ask(DO, BINARY);
                ask(WILL, BINARY);
                waitFor(() -> hisAnswered.contains(OPT_EOR) && myAnswered.contains(OPT_EOR)
                        && hisAnswered.contains(BINARY) && myAnswered.contains(BINARY));
            }
            String t = termType.toUpperCase();
            Matcher m = Pattern.compile("327[89]-([2-5])").matcher(t);
            if (m.find()) {
                int model = m.group(1).charAt(0) - '0';
                rows = new int[] {24, 24, 24, 32, 43, 27}[model];
                cols = model == 5 ? 132 : 80;
            }
            extended = tn3270e || t.endsWith("-E") || t.contains("DYNAMIC");
            if (tn3270e) query();
        }

        /** Write Structured Field, Read Partition Query; takes the size from the Usable Area reply. */
        void query() throws IOException {
            send(new byte[] {(byte) WSF, 0, 5, 1, (byte) 0xFF, 2});
            byte[] r;
            do r = nextRecord(); while ((r[0] & 0xFF) != AID_QUERY_REPLY);
            for (int i = 1; i + 2 < r.length; ) {
                int len = (r[i] & 0xFF) << 8 | (r[i + 1] & 0xFF);
                if (len == 0) len = r.length - i;
                if (len < 3) break;
                if (len >= 10 && (r[i + 2] & 0xFF) == 0x81 && (r[i + 3] & 0xFF) == 0x81 && i + 10 <= r.length) {
                    int w = (r[i + 6] & 0xFF) << 8 | (r[i + 7] & 0xFF), h = (r[i + 8] & 0xFF) << 8 | (r[i + 9] & 0xFF);
                    // Only a Usable Area of at least 80x24 and at most 16384 cells, the 14-bit
                    // address limit, is taken; otherwise the model size stays.
                    if (w >= 80 && h >= 24 && w * h <= 16384) {
                        cols = w;
                        rows = h;
                    }
                }
                i += len;
            }
        }

        /** Next inbound 3270 record: TN3270E header stripped, non-3270-DATA records skipped. */
        byte[] nextRecord() throws IOException {
            while (true) {
                int kind = next();
                for (byte[] s; (s = subs.poll()) != null; ) {
                    if (s.length >= 3 && (s[0] & 0xFF) == TN3270E && s[1] == FUNCTIONS && s[2] == REQUEST) {
                        subneg(TN3270E, FUNCTIONS, IS);
                    }
                }
                if (kind != REC) continue;
                byte[] r = record;
                if (tn3270e) {
                    // Records whose TN3270E data type is not 3270-DATA (0) are dropped unread,
                    // though RFC 2355 defines others such as SCS-DATA and RESPONSE.
                    if (r.length < 5 || r[0] != 0) continue;
                    r = Arrays.copyOfRange(r, 5, r.length);
                }
                if (r.length > 0) return r;
            }
        }

        /** Sends one record: TN3270E header if negotiated, IAC doubled, IAC EOR at the end. */
        void send(byte[] d) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (tn3270e) {
                b.write(new byte[] {0, 0, 0, (byte) (seq >> 8), (byte) seq});
                seq = (seq + 1) & 0xFFFF;
            }
            b.writeBytes(d);
            for (byte x : b.toByteArray()) {
                out.write(x);
                if ((x & 0xFF) == IAC) out.write(IAC);
            }
            out.write(IAC);
            out.write(EOR);
            out.flush();
        }

        // ---- 3270 data stream ----

        /** Builds an outbound 3270 write: command, WCC, orders and EBCDIC text. */
        class Screen {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();

            Screen(int command, int wcc) {
                b.write(command);
                b.write(wcc);
            }

            Screen at(int row, int col) {
                int a = row * cols + col;
                b.write(SBA);
                if (rows * cols > 4096) {
                    b.write(a >> 8 & 0x3F);
                    b.write(a & 0xFF);
                } else {
                    b.write(CODE[a >> 6 & 0x3F]);
                    b.write(CODE[a & 0x3F]);
                }
                return this;
            }

            Screen field(int attr) {
                b.write(SF);
                b.write(CODE[attr]);
                return this;
            }

            /** Field with colour and highlighting (SFE) when the terminal has extended attributes. */
            Screen field(int attr, int highlight, int colour) {
                if (!extended) return field(attr);
                b.writeBytes(new byte[] {(byte) SFE, 3, (byte) 0xC0, (byte) CODE[attr],
                    0x41, (byte) highlight, 0x42, (byte) colour});
                return this;
            }

            Screen cursor() {
                b.write(IC);
                return this;
            }

            Screen text(String s) {
                for (byte x : s.getBytes(EBCDIC)) b.write((x & 0xFF) < 0x40 || (x & 0xFF) == 0xFF ? 0x4B : x);
                return this;
            }

            byte[] bytes() {
                return b.toByteArray();
            }
        }

        int eraseCommand() {
            return rows == 24 && cols == 80 ? ERASE_WRITE : ERASE_WRITE_ALT;
        }

        byte[] form(List<String> lines, String message, boolean alarm) {
            Screen s = new Screen(eraseCommand(), alarm ? WCC_RESTORE_ALARM : WCC_RESTORE);
            s.at(0, 0).field(PROT_BRIGHT).text("Stand-in TN3270 host");
            s.at(1, 0).field(PROT).text(clip("Terminal " + (termType.isEmpty() ? "unknown" : termType)
                    + "  " + (tn3270e ? "TN3270E LU " + lu : "TN3270") + "  " + rows + "x" + cols));
            s.at(3, 0).field(PROT).text("Name").at(3, 10).field(INPUT).cursor().at(3, 31).field(SKIP);
            s.at(4, 0).field(PROT).text("Count").at(4, 10).field(NUMERIC).at(4, 17).field(SKIP);
            s.at(5, 0).field(PROT).text("Password").at(5, 10).field(HIDDEN).at(5, 19).field(SKIP);
            s.at(7, 0).field(PROT_BRIGHT).text("Enter=send  PA1=message  Clear=erase  PF3=exit");
            s.at(8, 0).field(PROT, 0xF4, 0xF6).text("Yellow underscored field");
            s.at(9, 0).field(PROT);
            for (int i = 0; i < lines.size() && 10 + i < rows - 1; i++) s.at(10 + i, 1).text(clip(lines.get(i)));
            s.at(rows - 1, 0).field(PROT_BRIGHT).text(clip(message));
            return s.bytes();
        }

        String clip(String s) {
            return s.length() > cols - 2 ? s.substring(0, cols - 2) : s;
        }

        static int address(byte hi, byte lo) {
            int h = hi & 0xFF, l = lo & 0xFF;
            return (h & 0xC0) == 0 ? (h << 8 | l) & 0x3FFF : (h & 0x3F) << 6 | (l & 0x3F);
        }

        static String aidName(int aid) {
            if (aid == AID_ENTER) return "ENTER";
            if (aid == AID_CLEAR) return "CLEAR";
            if (aid == AID_PA1) return "PA1";
            if (aid == 0x6E) return "PA2";
            if (aid == 0x6B) return "PA3";
            if (aid >= 0xF1 && aid <= 0xF9) return "PF" + (aid - 0xF0);
            if (aid >= 0x7A && aid <= 0x7C) return "PF" + (aid - 0x7A + 10);
            if (aid >= 0xC1 && aid <= 0xC9) return "PF" + (aid - 0xC1 + 13);
            if (aid >= 0x4A && aid <= 0x4C) return "PF" + (aid - 0x4A + 22);
            return null;
        }

        /** Answers one inbound record; returns false when the connection should close. */
        boolean answer(byte[] r) throws IOException {
            int aid = r[0] & 0xFF;
            String name = aidName(aid);
            if (aid == AID_ENTER) {
                send(enter(r));
            } else if (aid == AID_CLEAR) {
                send(new Screen(eraseCommand(), WCC_RESTORE).bytes());
            } else if (aid == AID_PF3) {
                send(new Screen(eraseCommand(), WCC_RESTORE).at(0, 0).field(PROT_BRIGHT)
                        .text("Goodbye from the stand-in TN3270 host").bytes());
                return false;
            } else if (name != null) {
                send(message(name + " pressed"));
            } else if (aid != AID_NONE && aid != AID_QUERY_REPLY) {
                send(message(String.format("AID 0x%02X received", aid)));
            }
            return true;
        }

        byte[] message(String text) {
            StringBuilder t = new StringBuilder(clip(text));
            while (t.length() < cols - 1) t.append(' ');
            return new Screen(WRITE, WCC_RESTORE).at(rows - 1, 1).text(t.toString()).bytes();
        }

        String fieldText(Map<Integer, ByteArrayOutputStream> parts, int row) {
            ByteArrayOutputStream b = parts.remove(row * cols + 11);
            return b == null ? "" : new String(b.toByteArray(), EBCDIC).stripTrailing();
        }

        /** Enter: shows the cursor, the fields by buffer address, and a line computed from them. */
        byte[] enter(byte[] r) {
            Map<Integer, ByteArrayOutputStream> parts = new LinkedHashMap<>();
            int key = -1;
            for (int i = 3; i < r.length; i++) {
                int b = r[i] & 0xFF;
                if (b == SBA && i + 2 < r.length) {
                    key = address(r[i + 1], r[i + 2]);
                    parts.putIfAbsent(key, new ByteArrayOutputStream());
                    i += 2;
                } else if (b == SA) {
                    i += 2;
                } else if (b != 0) {
                    parts.computeIfAbsent(key, k -> new ByteArrayOutputStream()).write(b);
                }
            }
            int cursor = r.length >= 3 ? address(r[1], r[2]) : 0;
            String name = fieldText(parts, 3), count = fieldText(parts, 4).strip(), password = fieldText(parts, 5);
            List<String> lines = new ArrayList<>(List.of("AID ENTER",
                    "Cursor row " + (cursor / cols + 1) + " col " + (cursor % cols + 1) + " (1-based)",
                    "Name: " + name, "Count: " + count, "Password: " + password));
            String result, message = "Enter received";
            if (count.isEmpty()) {
                result = "count is empty";
                message = "Count is empty";
            } else {
                try {
                    result = "count doubled " + new BigInteger(count).shiftLeft(1);
                } catch (NumberFormatException e) {
                    result = "count is not a number";
                    message = "Count is not a number";
                }
            }
            lines.add("Name length " + name.length() + ", " + result);
            parts.forEach((a, b) -> {
                String t = new String(b.toByteArray(), EBCDIC).stripTrailing();
                lines.add(a < 0 ? "Text: " + t : "Field at row " + (a / cols + 1) + " col " + (a % cols + 1) + ": " + t);
            });
            return form(lines, message, !message.equals("Enter received"));
        }
    }
}
