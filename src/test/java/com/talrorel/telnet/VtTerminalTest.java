package com.talrorel.telnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrorel.Conduit;
import com.talrorel.Key;
import com.talrorel.util.Logger;
import com.talrorel.util.Packet;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import org.junit.jupiter.api.Test;

/** The VT screen model fed with host output through a conduit without a socket. */
class VtTerminalTest {

    static class Wire extends Conduit {
        final ArrayDeque<Packet> in = new ArrayDeque<>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Packet receive(int timeout) {
            return in.isEmpty() ? new Packet(0) : in.poll();
        }

        public void send(Packet packet) {
            out.write(packet.toByteArray(), 0, packet.size());
        }
    }

    static class Vt extends VtTerminal {
        final Wire wire = new Wire();

        Vt() throws TalrorelException {
            super(props(), Logger.getLogger("vt-test"));
            conduit = wire;
            initialize();
        }

        static TalrorelProperties props() {
            TalrorelProperties props = new TalrorelProperties();
            props.set("answerback", "hvt-ab");
            return props;
        }

        /** Feeds host output, returns what the terminal answered. */
        String feed(String text) throws TalrorelException {
            wire.in.add(new Packet(text.replace("~", "\033").getBytes(StandardCharsets.ISO_8859_1)));
            receiveUntil(0, 0, null);
            String sent = new String(wire.out.toByteArray(), StandardCharsets.ISO_8859_1);
            wire.out.reset();
            return sent.replace("\033", "~");
        }

        String row(int row) throws TalrorelException {
            return new String(readChars(row * 80, 80)).replaceAll(" +$", "");
        }

        int[] at() {
            return new int[] { cursor / 80, cursor % 80 };
        }

        int attr(int row, int column) throws TalrorelException {
            return readChar(new int[] { row * 80 + column });
        }
    }

    @Test
    void cursorMovesAndErase() throws Exception {
        Vt vt = new Vt();
        vt.feed("~[2J~[Hhello world~[5;10HX");
        assertEquals("hello world", vt.row(0));
        assertEquals("         X", vt.row(4));
        vt.feed("~[1;6H~[A~[3D");
        assertArrayEquals(new int[] { 0, 2 }, vt.at());
        vt.feed("~[80D\b~[200C~[80G");
        assertArrayEquals(new int[] { 0, 79 }, vt.at());
        vt.feed("~[1;3H~[1K");
        assertEquals("   lo world", vt.row(0));
        vt.feed("~[1;8H~[K~[5;1H~[2K~[1;5H~[J");
        assertEquals("   l", vt.row(0));
        assertEquals("", vt.row(4));
        vt.feed("~[3dZ");
        assertEquals("    Z", vt.row(2));
        vt.feed("~[10;10H~cX");
        assertEquals("X", vt.row(0));
    }

    @Test
    void scrollRegionWrapAndTabs() throws Exception {
        Vt vt = new Vt();
        vt.feed("r1\r\nr2\r\nr3\r\nr4\r\nr5~[2;4r~[4;1H\n");
        assertEquals("r1", vt.row(0));
        assertEquals("r3", vt.row(1));
        assertEquals("r4", vt.row(2));
        assertEquals("", vt.row(3));
        assertEquals("r5", vt.row(4));
        vt.feed("~[2;1H~M");
        assertEquals("", vt.row(1));
        assertEquals("r3", vt.row(2));
        vt.feed("~[r~[24;79Habc");
        assertEquals("c", vt.row(23));
        assertEquals(" ".repeat(78) + "ab", vt.row(22));
        vt.feed("~[?7l~[1;79Hxyz~[?7h");
        assertEquals(" ".repeat(78) + "xz", vt.row(0));
        vt.feed("\r\n~[2K\tT~[2;4H~H\r\tU");
        assertEquals("   U    T", vt.row(1));
        vt.feed("~[2;4H~[g\r\tW");
        assertEquals("   U    W", vt.row(1));
        // a full line waits in the last column, so CR LF after it starts the very next row
        vt.feed("~[2J~[H" + "x".repeat(80) + "\r\nnext");
        assertEquals("x".repeat(80), vt.row(0));
        assertEquals("next", vt.row(1));
    }

    @Test
    void saveRestoreAndCharsets() throws Exception {
        Vt vt = new Vt();
        vt.feed("~[3;4H~[1m~7~[10;10H~[0m~8A\u000e@\u000f@~(A@~(B@");
        assertEquals("   A\u00a3@\u00a3@", vt.row(2));
        assertEquals(ScreenBuffer.BOLD, vt.attr(2, 3) & ScreenBuffer.BOLD);
        assertEquals(ScreenBuffer.BOLD, vt.attr(2, 4) & ScreenBuffer.BOLD);
        vt.feed("~[5;5H~[s~[H~[uB");
        assertEquals("    B", vt.row(4));
    }

    @Test
    void graphicRendition() throws Exception {
        Vt vt = new Vt();
        vt.feed("~[1;4;5;7;31;42mX~[22;24;25;27;39mY~[0mZ~[8mH~[m");
        int x = vt.attr(0, 0);
        assertEquals(ScreenBuffer.BOLD | ScreenBuffer.UNDERLINE | ScreenBuffer.BLINK | ScreenBuffer.REVERSE
                | ScreenBuffer.PROTECTED, x & 0xFFFF);
        assertEquals(2, x >>> ScreenBuffer.FOREGROUND_SHIFT);
        assertEquals(3, (x >> ScreenBuffer.BACKGROUND_SHIFT) & 0xFF);
        assertEquals(ScreenBuffer.PROTECTED | 3 << ScreenBuffer.BACKGROUND_SHIFT, vt.attr(0, 1));
        assertEquals(ScreenBuffer.PROTECTED, vt.attr(0, 2));
        assertEquals("XYZ", vt.row(0));
    }

    @Test
    void newlineModeMakesEnterSendCrLf() throws Exception {
        Vt vt = new Vt();
        vt.sendKey(Key.ENTER);
        assertEquals("\r", vt.feed("~[20h"));
        vt.sendKey(Key.ENTER);
        assertEquals("\r\n", vt.feed("~[20l"));
        vt.sendKey(Key.ENTER);
        assertEquals("\r", vt.feed(""));
    }

    @Test
    void reportsAnswerbackAndLeds() throws Exception {
        Vt vt = new Vt();
        assertEquals("hvt-ab", vt.feed("\u0005"));
        assertEquals("~[0n", vt.feed("~[5n"));
        assertEquals("~[3;7R", vt.feed("~[3;7H~[6n"));
        assertEquals("~[?1;2c", vt.feed("~[c"));
        Field field = VtTerminal.class.getDeclaredField("leds");
        field.setAccessible(true);
        boolean[] leds = (boolean[]) field.get(vt);
        vt.feed("~[1;4q");
        assertArrayEquals(new boolean[] { true, false, false, true }, leds);
        vt.feed("~[0q~[2q");
        assertArrayEquals(new boolean[] { false, true, false, false }, leds);
    }
}
