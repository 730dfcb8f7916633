/*
 * Turns the 3270 records that the conduit delivers into screen state and answers the keyboard and
 * reader calls against that state. receiveUntil feeds each record to process, which dispatches on
 * the command byte to write, sendRead, eraseUnprotected or structuredFields. Writes keep
 * characters in cells, field attributes in fields and colours in attributes, all sized by
 * sizeModel. Each finished write bumps stamp, sets screenLoaded and wakes waiters such as connect.
 * The keyboard side (sendKey, typeText, insertText) edits the same buffers under the same monitor,
 * then locks the keyboard and sends the AID with the modified fields until the host unlocks it.
 */
package com.talrorel.tn3270;

import com.talrorel.AbstractTerminal;
import com.talrorel.CharsetCodec;
import com.talrorel.CodePage;
import com.talrorel.Key;
import com.talrorel.framework.ByteGrid;
import com.talrorel.util.Logger;
import com.talrorel.util.Packet;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The 3270 terminal: applies the 3270 data stream the host sends to the screen (characters in a
 * ByteGrid, field attributes in a ScreenBuffer, colours and highlights in an AttributeBuffer),
 * keeps the cursor, the keyboard lock and the alarms, and sends the AID keys with the modified
 * fields.
 */
public class Tn3270Session extends AbstractTerminal {

    // commands, in both code sets
    private static final int WRITE = 0x01, ERASE_WRITE = 0x05, ERASE_WRITE_ALTERNATE = 0x0D, READ_BUFFER = 0x02,
            READ_MODIFIED = 0x06, READ_MODIFIED_ALL = 0x0E, ERASE_ALL_UNPROTECTED = 0x0F, WRITE_STRUCTURED_FIELD = 0x11;

    // orders
    private static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, MF = 0x2C, IC = 0x13, PT = 0x05,
            RA = 0x3C, EUA = 0x12, GE = 0x08;

    // WCC bits
    private static final int WCC_ALARM = 0x04, WCC_RESTORE = 0x02, WCC_RESET_MDT = 0x01;

    /**
     * AID_NONE is the starting lastAid, so a Read command that arrives before any key is pressed
     * answers with it.
     */
    private static final int AID_NONE = 0x60, AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PA1 = 0x6C, AID_PA2 = 0x6E,
            AID_PA3 = 0x6B, AID_SELECT = 0x7E, AID_SYSREQ = 0xF0, AID_QUERY_REPLY = 0x88;

    /** The 6-bit values as bytes, for 12-bit addresses and attribute bytes. */
    private static final byte[] CODE = new byte[64];

    static {
        // The string holds 64 two-digit hex entries, one per 6-bit value, in index order.
        String hex = "40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F"
                + "6061E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F";
        // Entry i is read from characters 2i and 2i+1, so the string must stay exactly 128
        // characters long.
        for (int i = 0; i < 64; i++) {
            CODE[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /**
     * Must be set before a Cells is built, because the Cells constructor copies it into the grid.
     */
    private CharsetCodec codec;

    /**
     * Characters by linear address, row * columns + column; a zero byte is a null cell.
     */
    private Cells cells;

    /**
     * Field attribute bytes and which cells hold them; an empty buffer means an unformatted
     * screen.
     */
    private ScreenBuffer fields;

    /**
     * Per-cell colour, highlight and modified-mark data used for drawing, kept beside the field
     * attributes.
     */
    private AttributeBuffer attributes;

    /**
     * Set by each AID sent and cleared only by a WCC restore bit, Erase All Unprotected,
     * initialize or unlockKeyboard.
     */
    private boolean locked;

    /**
     * Stays false until the first Write or Erase/Write record that has a WCC byte.
     */
    private boolean screenLoaded;

    /** Counts the screens the host wrote; a Field from an older stamp is no longer valid. */
    private long stamp;

    /** The character attributes set by SA for the characters that follow. */
    private byte foreground, background, highlight;

    /**
     * Remembered so a later Read Modified or Read Buffer from the host answers with the key that
     * was last sent.
     */
    private int lastAid = AID_NONE;

    /** The characters of the screen; screenBytes is its array. */
    private class Cells extends ByteGrid {
        /**
         * The ByteGrid super constructor reads the outer terminal's size, so sizeModel must set
         * rows and columns first.
         */
        Cells() {
            super(Tn3270Session.this);
            codec_ = codec;
            // screenBytes aliases the grid's array, so getCrc32 reads the live characters without
            // copying them.
            screenBytes = data_;
        }
    }

    public Tn3270Session(TalrorelProperties settings, TalrorelProperties options) throws TalrorelException {
        // Only settings are kept; the options argument is not passed on.
        super(settings, null);
        settings.set("talrorel.product", "3270");
        settings.set("talrorel.version", "1.0");
        String charset = settings.get("talrorel.charset", "");
        // An empty talrorel.charset selects the built-in EBCDIC codec; any other value is taken as
        // a code page name.
        codec = charset.length() == 0 ? new Ebcdic037Codec() : new CodePage(charset);
        sizeModel();
    }

    /** Sizes the screen for the model in talrorel.terminal, as the conduit tells the host. */
    private void sizeModel() {
        rows = 24;
        columns = 80;
        // The model digit picks the size from the table below: 2 gives 24x80, 3 gives 32x80, 4
        // gives 43x80 and 5 gives 27x132, so "IBM-3278-4" yields 43 rows. With no match the 24x80
        // default stands.
        Matcher model = Pattern.compile("327[89]-([2-5])").matcher(settings.get("talrorel.terminal", "IBM-3278-2"));
        if (model.find()) {
            int number = model.group(1).charAt(0) - '0';
            rows = new int[] { 24, 24, 24, 32, 43, 27 }[number];
            columns = number == 5 ? 132 : 80;
        }
        // All three buffers are rebuilt here because each one sizes itself from the rows and
        // columns just set.
        cells = new Cells();
        fields = new ScreenBuffer(this);
        // Only model 5 takes this branch, since it is the only size wider than 80 columns.
        if (columns > 80) {
            fields.useAlternateBuffer();
        }
        attributes = new AttributeBuffer(this);
    }

    protected String getConduitClassName() {
        return "com.talrorel.Conduit";
    }

    /** Connects and waits (talrorel.screenTimeout, 10 s) for the first screen. */
    public void connect() throws TalrorelException {
        super.connect();
        // The deadline is absolute, so spurious wakeups and several screens do not stretch the
        // total wait.
        long end = System.currentTimeMillis() + settings.getInt("talrorel.screenTimeout", 10000);
        synchronized (this) {
            while (!screenLoaded && isConnected() && System.currentTimeMillis() < end) {
                try {
                    // Math.max keeps the argument at 1 or more, because wait(0) would wait with no
                    // time limit.
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; checkConnection below still reports a lost
                    // connection.
                    break;
                }
            }
        }
        checkConnection();
    }

    protected void initialize() {
        // Resizes and clears everything so a new connection starts from a blank, unlocked screen
        // with no pending AID.
        sizeModel();
        clearScreen();
        locked = false;
        screenLoaded = false;
        lastAid = AID_NONE;
    }

    public boolean isScreenLoaded() {
        return screenLoaded;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Every address is taken modulo this, so for example 24x80 gives 1920 cells, numbered 0 to
     * 1919.
     */
    private int size() {
        return getRows() * getColumns();
    }

    private void clearScreen() {
        // Clears characters, field attributes, colours and marks together so no cell keeps a stale
        // attribute from the old screen.
        cells.clearAll();
        fields.clearAll();
        attributes.clearAll();
        attributes.clearMarks();
        cursor = 0;
        // Also drops the SA colours, so characters written after an erase start with default
        // colours.
        foreground = background = highlight = 0;
    }

    // ---- the data stream from the host ----

    protected int receiveUntil(int preTimeout, int postTimeout, String endOfText) throws TalrorelException {
        int total = 0;
        // The first record may take up to preTimeout; each later one only postTimeout, so the loop
        // ends soon after the host stops sending.
        Packet record = conduit.receive(preTimeout);
        // An empty packet means nothing arrived in time, and it ends the loop.
        while (record.size() > 0) {
            total += record.size();
            process(record.toByteArray());
            // Stops at once on a closed conduit instead of waiting out another postTimeout.
            if (conduit.isClosed()) {
                break;
            }
            record = conduit.receive(postTimeout);
        }
        return total;
    }

    protected void updateScreen() throws TalrorelException {
        super.updateScreen();
        log.info("Screen " + screenCounter + " received, cursor at " + cursor + (locked ? ", keyboard locked" : ""));
    }

    protected void dumpScreen(String message) throws TalrorelException {
        // Skips building the text when debug is off, since the dump is only ever logged at debug
        // level.
        if (!log.isDebugEnabled()) {
            return;
        }
        char[] text = readScreenChars();
        StringBuffer sb = new StringBuffer(message);
        // Appends one line per row, columns characters at a time.
        for (int i = 0; i < text.length; i += getColumns()) {
            sb.append(Logger.NL).append(text, i, getColumns());
        }
        log.debug(sb.toString());
    }

    /** Applies one record from the host. */
    synchronized void process(byte[] record) throws TalrorelException {
        // An empty record has no command byte and is ignored.
        if (record.length == 0) {
            return;
        }
        int command = record[0] & 0xFF;
        // Each command is accepted under two byte values, one per code set.
        switch (command) {
        case WRITE:
        case 0xF1:
            log.info("Received Write, " + record.length + " bytes");
            write(record, false);
            break;
        case ERASE_WRITE:
        case 0xF5:
        case ERASE_WRITE_ALTERNATE:
        case 0x7E:
            log.info("Received Erase/Write, " + record.length + " bytes");
            write(record, true);
            break;
        case READ_BUFFER:
        case 0xF2:
            log.info("Received Read Buffer");
            sendRead(lastAid, true, true);
            break;
        case READ_MODIFIED:
        case 0xF6:
            log.info("Received Read Modified");
            // After PA, Clear or SysReq, Read Modified returns only the AID, matching what those
            // keys send themselves.
            sendRead(lastAid, !isShortRead(lastAid), false);
            break;
        case READ_MODIFIED_ALL:
        case 0x6E:
            log.info("Received Read Modified All");
            sendRead(lastAid, true, false);
            break;
        case ERASE_ALL_UNPROTECTED:
        case 0x6F:
            log.info("Received Erase All Unprotected");
            eraseUnprotected();
            locked = false;
            // Counts as a new screen, so Field objects stamped before the erase become stale, and
            // waiters are woken.
            stamp++;
            notifyAll();
            break;
        case WRITE_STRUCTURED_FIELD:
        case 0xF3:
            log.info("Received Write Structured Field, " + record.length + " bytes");
            structuredFields(record);
            break;
        default:
            log.warn("Unknown 3270 command " + Integer.toHexString(command));
        }
    }

    /**
     * A 14-bit address when the top two bits of the first byte are zero, otherwise a 12-bit
     * address from the low six bits of each byte. For example, 0x40 0x50 gives (0x00 << 6) | 0x10
     * = 16, and 0x07 0x80 gives 0x0780 = 1920, which becomes 0 on a 24x80 screen after the modulo.
     */
    private int address(byte[] record, int i) {
        int high = record[i] & 0xFF;
        int low = record[i + 1] & 0xFF;
        int address = (high & 0xC0) == 0 ? (high << 8 | low) & 0x3FFF : (high & 0x3F) << 6 | (low & 0x3F);
        return address % size();
    }

    private void writeAddress(ByteArrayOutputStream out, int address) {
        // Screens above 4096 cells cannot be addressed in 12 bits and are sent in 14-bit binary.
        // Smaller ones use two CODE bytes, so address 100 is sent as CODE[1] then CODE[36].
        if (size() > 4096) {
            out.write(address >> 8 & 0x3F);
            out.write(address & 0xFF);
        } else {
            out.write(CODE[address >> 6 & 0x3F]);
            out.write(CODE[address & 0x3F]);
        }
    }

    /** Write or Erase/Write: WCC, then orders and characters. */
    private void write(byte[] record, boolean erase) throws TalrorelException {
        // Erase/Write clears before the WCC is read, so a record with only the command byte still
        // blanks the screen, although stamp and screenLoaded are left unchanged.
        if (erase) {
            clearScreen();
        }
        if (record.length < 2) {
            return;
        }
        int wcc = record[1];
        if ((wcc & WCC_RESET_MDT) != 0) {
            resetModified();
        }
        int size = size();
        // Orders and characters start at the current cursor and advance one cell each, wrapping at
        // the end of the screen.
        int address = cursor;
        // IC only records the position; the cursor moves after the whole record is applied, and
        // only if IC appeared.
        int newCursor = -1;
        for (int i = 2; i < record.length; i++) {
            int b = record[i] & 0xFF;
            switch (b) {
            case SF:
                setField(address, record[++i]);
                // The attribute byte occupies its own cell, so writing continues at the next
                // address.
                address = (address + 1) % size;
                break;
            case SFE:
            case MF:
                int pairs = record[++i] & 0xFF;
                if (b == SFE) {
                    // SFE first puts a blank attribute in place; a pair of type 0xC0 then replaces
                    // it with the real field attribute, and all other pair types set colour or
                    // highlight on that cell.
                    setField(address, (byte) 0);
                }
                // The bounds test stops reading pairs once fewer than three bytes remain in the
                // record.
                for (int p = 0; p < pairs && i + 2 < record.length; p++) {
                    int type = record[++i] & 0xFF;
                    byte value = record[++i];
                    if (type == 0xC0) {
                        setField(address, value);
                    } else {
                        setExtended(address, type, value);
                    }
                }
                address = (address + 1) % size;
                break;
            case SBA:
                // Reads the two address bytes after the order; together with the loop's own
                // increment, i += 2 moves past all three bytes.
                address = address(record, i + 1);
                i += 2;
                break;
            case SA:
                int type = record[++i] & 0xFF;
                byte value = record[++i];
                if (type == 0) {
                    // Type 0 resets all three; these values apply to every character putChar
                    // writes until the next SA or clearScreen.
                    foreground = background = highlight = 0;
                } else if (type == 0x41) {
                    highlight = value;
                } else if (type == 0x42) {
                    foreground = value;
                } else if (type == 0x45) {
                    background = value;
                }
                break;
            case IC:
                newCursor = address;
                break;
            case PT:
                int[] next = new int[] { address - 1 };
                // The search starts from address - 1, the same convention home uses with -1. The
                // result is the cell after the attribute that was found, or 0 when there is no
                // unprotected field.
                address = fields.nextUnprotected(next) != 0 ? (next[0] + 1) % size : 0;
                break;
            case RA:
                int stop = address(record, i + 1);
                // Moves i onto the character to repeat; a GE prefix moves it one more byte, to the
                // character after GE.
                i += 3;
                if ((record[i] & 0xFF) == GE) {
                    i++;
                }
                // Fills from address up to, but not including, stop. When stop equals the start
                // address, the do-while wraps round and writes every cell once.
                do {
                    putChar(address, record[i]);
                    address = (address + 1) % size;
                } while (address != stop);
                break;
            case EUA:
                int end = address(record, i + 1);
                i += 2;
                // Nulls every cell up to the stop address that is neither a field attribute nor
                // inside a protected field, and leaves attribute cells intact. As with RA, an
                // equal stop covers the whole screen.
                do {
                    if (!fields.isAttributeAt(address) && !isProtectedAt(address)) {
                        cells.clearByte(address);
                    }
                    address = (address + 1) % size;
                } while (address != end);
                break;
            case GE:
                putChar(address, record[++i]);
                address = (address + 1) % size;
                break;
            default:
                putChar(address, (byte) b);
                address = (address + 1) % size;
            }
        }
        if (newCursor >= 0) {
            cursor = newCursor;
        }
        if ((wcc & WCC_ALARM) != 0) {
            // Each alarm in the WCC adds one to the count that readAlarmCount reports.
            eventCounter++;
        }
        if ((wcc & WCC_RESTORE) != 0) {
            locked = false;
        }
        // stamp, screenLoaded and notifyAll together announce the new screen to connect and to any
        // other waiters.
        stamp++;
        screenLoaded = true;
        notifyAll();
    }

    private void setField(int address, byte attribute) {
        // Making the cell an attribute also resets its colours, keeps the low six attribute bits
        // for drawing and nulls its character, so it reads as a blank.
        fields.setAttributeByte(attribute, address);
        attributes.clearCell(address);
        attributes.setCell(address, attribute & 0x3F);
        cells.clearByte(address);
    }

    private void setExtended(int address, int type, byte value) {
        if (type == 0x41) {
            attributes.setHighlight(address, value);
        } else if (type == 0x42) {
            attributes.setForeground(address, value);
        } else if (type == 0x45) {
            attributes.setBackground(address, value);
        }
    }

    private void putChar(int address, byte b) throws TalrorelException {
        // A character written over an attribute cell removes that field, which merges it with the
        // field before it.
        if (fields.isAttributeAt(address)) {
            fields.clearAt(address);
        }
        attributes.clearCell(address);
        // With every SA value zero the cell keeps the default colours that clearCell just set.
        if (foreground != 0 || background != 0 || highlight != 0) {
            attributes.setForeground(address, foreground);
            attributes.setBackground(address, background);
            attributes.setHighlight(address, highlight);
        }
        cells.setByte(address, b);
    }

    /** The attribute address of the field holding the cell, or -1 on an unformatted screen. */
    private int fieldOf(int address) {
        if (fields.isAttributeAt(address)) {
            return address;
        }
        int[] position = new int[] { address };
        if (fields.previousAttributeWrap(position) == 0) {
            return -1;
        }
        return position[0];
    }

    private boolean isProtectedAt(int address) {
        int field = fieldOf(address);
        // An unformatted screen has no fields, so nothing on it is protected.
        return field >= 0 && fields.isProtected(field);
    }

    private void setModified(int field) {
        fields.setModified(field);
        // Sets the modified bit the host reads and also a mark in the drawing buffer.
        attributes.setMarked(field, true);
    }

    private void resetModified() {
        // Starting at -1, the loop walks the attribute cells and clears the modified bit of each.
        int[] position = new int[] { -1 };
        while (fields.nextAttribute(position) != 0) {
            fields.clearModified(position[0]);
        }
        attributes.clearMarks();
    }

    private void eraseUnprotected() {
        int[] position = new int[] { -1 };
        boolean formatted = false;
        while (fields.nextAttribute(position) != 0) {
            formatted = true;
            if (!fields.isProtected(position[0])) {
                // Clears from the cell after the attribute up to the next attribute, wrapping,
                // which ends at the latest at the field's own attribute.
                for (int a = (position[0] + 1) % size(); !fields.isAttributeAt(a); a = (a + 1) % size()) {
                    cells.clearByte(a);
                }
            }
        }
        // An unformatted screen counts as one unprotected area and is cleared completely.
        if (!formatted) {
            cells.clearAll();
        }
        resetModified();
        // Ends with the cursor in the first unprotected field, or at 0 when there is none.
        home();
    }

    /** WSF: a Read Partition Query (or Query List) gets the Query Reply. */
    private void structuredFields(byte[] record) throws TalrorelException {
        // Starts after the command byte. Each structured field begins with a two-byte big-endian
        // length that includes its own header, followed by a one-byte id.
        int i = 1;
        while (i + 2 < record.length) {
            int length = (record[i] & 0xFF) << 8 | (record[i + 1] & 0xFF);
            if (length == 0) {
                // A length of zero means the field runs to the end of the record.
                length = record.length - i;
            }
            // A length below 3 could not move i past the header, so parsing stops instead of
            // looping forever.
            if (length < 3) {
                break;
            }
            int id = record[i + 2] & 0xFF;
            // id 0x01 with 0x02 or 0x03 in the byte after the next one is answered with a Query
            // Reply; every other field is skipped by its length.
            if (id == 0x01 && i + 4 < record.length && (record[i + 4] == 0x02 || record[i + 4] == 0x03)) {
                sendQueryReply();
            }
            i += length;
        }
    }

    private void sendQueryReply() throws TalrorelException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AID_QUERY_REPLY);
        // Columns, rows and size go out as two big-endian bytes each, so a 27x132 screen sends
        // 3564 as 0x0D 0xEC.
        int c = getColumns(), r = getRows(), s = size();
        // summary: usable area, colour, highlight, implicit partition
        out.write(new byte[] { 0, 9, (byte) 0x81, (byte) 0x80, (byte) 0x80, (byte) 0x81, (byte) 0x86, (byte) 0x87,
                (byte) 0xA6 }, 0, 9);
        // The length field of each reply matches the count written: 9, then 0x17 (23), 0x0F (15)
        // and 0x11 (17) bytes.
        out.write(new byte[] { 0, 0x17, (byte) 0x81, (byte) 0x81, 0x01, 0, (byte) (c >> 8), (byte) c, (byte) (r >> 8),
                (byte) r, 0x01, 0, 0x0A, 0x02, (byte) 0xE5, 0, 0x02, 0, 0x6F, 0x09, 0x0C, (byte) (s >> 8), (byte) s },
                0, 0x17);
        // Eight header bytes plus the seven two-byte pairs of the loop below make 22 bytes, the
        // 0x16 in its length field.
        byte[] colour = new byte[] { 0, 0x16, (byte) 0x81, (byte) 0x86, 0, 0x08, 0, (byte) 0xF4 };
        out.write(colour, 0, colour.length);
        for (int i = 0xF1; i <= 0xF7; i++) {
            out.write(i);
            out.write(i);
        }
        out.write(new byte[] { 0, 0x0F, (byte) 0x81, (byte) 0x87, 0x05, 0, (byte) 0xF0, (byte) 0xF1, (byte) 0xF1,
                (byte) 0xF2, (byte) 0xF2, (byte) 0xF4, (byte) 0xF4, (byte) 0xF8, (byte) 0xF8 }, 0, 0x0F);
        out.write(new byte[] { 0, 0x11, (byte) 0x81, (byte) 0xA6, 0, 0, 0x0B, 0x01, 0, 0, 0x50, 0, 0x18,
                (byte) (c >> 8), (byte) c, (byte) (r >> 8), (byte) r }, 0, 0x11);
        log.info("Sending Query Reply");
        conduit.send(new Packet(out.toByteArray()));
    }

    // ---- what the keyboard sends ----

    /**
     * Sends the AID, and unless short the cursor and the modified fields (all cells for a Read
     * Buffer).
     */
    private void sendRead(int aid, boolean full, boolean buffer) throws TalrorelException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aid);
        if (full) {
            // The cursor address always follows the AID in a full read, coded as writeAddress
            // chooses for the screen size.
            writeAddress(out, cursor);
            int size = size();
            if (buffer) {
                // Read Buffer sends every cell: SF plus the coded six attribute bits for attribute
                // cells, and the raw byte, nulls included, for all others.
                for (int a = 0; a < size; a++) {
                    if (fields.isAttributeAt(a)) {
                        out.write(SF);
                        out.write(CODE[fields.getMaskedByte(a) & 0x3F]);
                    } else {
                        out.write(cells.getByte(a));
                    }
                }
            } else {
                int[] position = new int[] { -1 };
                boolean formatted = false;
                while (fields.nextAttribute(position) != 0) {
                    formatted = true;
                    if (fields.isModified(position[0])) {
                        // Each modified field is sent as SBA, the address of its first cell, then
                        // its non-null characters up to the next attribute. Nulls are left out, so
                        // the host sees the trimmed input.
                        int a = (position[0] + 1) % size;
                        out.write(SBA);
                        writeAddress(out, a);
                        for (; !fields.isAttributeAt(a); a = (a + 1) % size) {
                            if (cells.getByte(a) != 0) {
                                out.write(cells.getByte(a));
                            }
                        }
                    }
                }
                // Only on an unformatted screen: all non-null bytes are sent with no SBA.
                for (int a = 0; !formatted && a < size; a++) {
                    if (cells.getByte(a) != 0) {
                        out.write(cells.getByte(a));
                    }
                }
            }
        }
        // A short read sends the AID byte alone.
        conduit.send(new Packet(out.toByteArray()));
    }

    private static boolean isShortRead(int aid) {
        return aid == AID_CLEAR || aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3 || aid == AID_SYSREQ;
    }

    private static int aidOf(Key key) {
        int code = key.getCode();
        // The PF range test assumes the key codes of PF1 to PF24 are consecutive.
        if (key == Key.ENTER || key == Key.KEYPAD_ENTER) {
            return AID_ENTER;
        } else if (code >= Key.PF1.getCode() && code <= Key.PF24.getCode()) {
            int n = code - Key.PF1.getCode() + 1;
            // PF1-PF9 map to 0xF1-0xF9, PF10-PF12 to 0x7A-0x7C, PF13-PF21 to 0xC1-0xC9 and
            // PF22-PF24 to 0x4A-0x4C. For example, PF15 gives n = 15 and 0xC1 + 2 = 0xC3.
            return n <= 9 ? 0xF0 + n : n <= 12 ? 0x7A + n - 10 : n <= 21 ? 0xC1 + n - 13 : 0x4A + n - 22;
        } else if (key == Key.PA1) {
            return AID_PA1;
        } else if (key == Key.PA2) {
            return AID_PA2;
        } else if (key == Key.PA3) {
            return AID_PA3;
        } else if (key == Key.CLEAR) {
            return AID_CLEAR;
        } else if (key == Key.SYSREQ) {
            return AID_SYSREQ;
        }
        // -1 marks a key with no AID of its own; sendKey rejects it unless it is Cursor Select.
        return -1;
    }

    /**
     * The AID keys (short read for PA and Clear, which also clears the screen), Tab, Erase Input,
     * Cursor Select and Attn.
     */
    protected synchronized void sendKey(Key key) throws TalrorelException {
        checkConnection();
        // Tab, Erase Input and Attn are handled locally and send no AID. Attn is the only one that
        // is not refused while the keyboard is locked.
        if (key == Key.TAB) {
            tab();
            return;
        } else if (key == Key.ERASE_INPUT) {
            checkUnlocked();
            eraseUnprotected();
            return;
        } else if (key == Key.ATTN) {
            conduit.sendBreak();
            return;
        }
        int aid = aidOf(key);
        if (key == Key.CURSOR_SELECT) {
            int field = fieldOf(cursor);
            // The field must exist, and its display bits (mask 0x0C) must be 0x04 or 0x08; 0x00
            // and 0x0C are refused.
            if (field < 0 || (fields.getMaskedByte(field) & 0x0C) == 0 || (fields.getMaskedByte(field) & 0x0C) == 0x0C) {
                throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Field not selectable");
            }
            setModified(field);
            aid = AID_SELECT;
        }
        if (aid < 0) {
            throw new TalrorelException(TalrorelException.KEY_ERROR, "Unsupported key: " + key);
        }
        checkUnlocked();
        boolean shortRead = isShortRead(aid);
        if (aid == AID_CLEAR) {
            // Clear blanks the local screen at once, before the host answers.
            clearScreen();
            dirty = true;
        }
        log.info("Sending " + key);
        // Kept for later Read commands. The keyboard stays locked until the host restores it with
        // a WCC, an Erase All Unprotected or unlockKeyboard.
        lastAid = aid;
        locked = true;
        markScreenSeen();
        sendRead(aid, !shortRead, false);
    }

    private void checkUnlocked() throws TalrorelException {
        if (locked) {
            throw new TalrorelException(TalrorelException.KEYBOARD_LOCKED_ERROR, "Keyboard locked");
        }
    }

    /** Cursor to the first position of the next unprotected field. */
    private void tab() {
        // Searches forward from the cursor, wrapping. With no unprotected field the cursor and
        // cursorCounter stay as they were.
        int[] position = new int[] { cursor };
        if (fields.nextUnprotectedWrap(position) != 0) {
            cursor = (position[0] + 1) % size();
            cursorCounter++;
        }
    }

    /** Types the text at the cursor: fails with 10 while locked, with 9 in a protected place. */
    protected synchronized void typeText(String text) throws TalrorelException {
        checkConnection();
        for (int i = 0; i < text.length(); i++) {
            // Locking and protection are checked before each character. A failure partway leaves
            // the earlier characters typed and the cursor after them.
            checkUnlocked();
            int field = fieldOf(cursor);
            // A cursor on an attribute cell counts as protected, since fieldOf returns that same
            // address.
            if (field == cursor || (field >= 0 && fields.isProtected(field))) {
                throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Protected field at " + cursor);
            }
            cells.setChar(cursor, text.charAt(i));
            // On an unformatted screen there is no field to mark, so typed text is sent only by a
            // full-screen read.
            if (field >= 0) {
                setModified(field);
            }
            cursor = (cursor + 1) % size();
            // Reaching the next field's attribute skips on to the next unprotected field, as a
            // real terminal's automatic skip would.
            if (fields.isAttributeAt(cursor)) {
                tab();
            }
        }
        dirty = true;
        cursorCounter++;
    }

    /**
     * Writes the text at the cursor over what is there, up to the end of the field ('\0' writes a
     * null), and marks the field modified; the cursor ends after the text.
     */
    public synchronized void insertText(String text) throws TalrorelException {
        checkConnection();
        checkUnlocked();
        int field = fieldOf(cursor);
        if (field == cursor || (field >= 0 && fields.isProtected(field))) {
            throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Protected field at " + cursor);
        }
        int address = cursor;
        // Stops at the next attribute cell, so text longer than the field is cut off. On an
        // unformatted screen it runs for the whole text, wrapping.
        for (int i = 0; i < text.length() && (i == 0 || !fields.isAttributeAt(address)); i++) {
            if (text.charAt(i) == '\0') {
                cells.clearByte(address);
            } else {
                cells.setChar(address, text.charAt(i));
            }
            address = (address + 1) % size();
        }
        if (field >= 0) {
            setModified(field);
        }
        // The cursor may end on the next attribute cell; no automatic tab is taken here, unlike in
        // typeText.
        cursor = address;
        dirty = true;
    }

    // ---- what Emulator3270, Field and the panel read ----

    /** length characters from offset on, wrapping; nulls and attribute cells read as blanks. */
    public synchronized char[] readChars(int offset, int length) throws TalrorelException {
        // A negative length gives an empty array. The offset wraps, so offset 1919 with length 2
        // on a 24x80 screen reads cells 1919 and 0.
        char[] chars = new char[Math.max(0, length)];
        int size = size();
        for (int i = 0; i < chars.length; i++) {
            int a = (offset + i) % size;
            byte b = cells.getByte(a);
            chars[i] = b == 0 || fields.isAttributeAt(a) ? ' ' : cells.getChar(a);
        }
        return chars;
    }

    /** The screen as shown: non-display fields read as blanks. */
    protected synchronized char[] readScreenChars() throws TalrorelException {
        char[] chars = readChars(0, size());
        for (int a = 0; a < chars.length; a++) {
            int field = fieldOf(a);
            // Non-display fields read as blanks; attribute cells are already blank from readChars.
            if (field >= 0 && !fields.isVisible(field)) {
                chars[a] = ' ';
            }
        }
        return chars;
    }

    public int readChar(int[] startEnd) throws TalrorelException {
        checkConnection();
        // Only startEnd[0] is read, and the result is the cell's drawing attribute, not a
        // character code.
        return getCellAttribute(startEnd[0]);
    }

    /** The cell's int attribute (CellGrid layout) for drawing. */
    public synchronized int getCellAttribute(int offset) {
        return attributes.getCellAttribute(offset);
    }

    public synchronized boolean isFieldAttributeAt(int offset) {
        return fields.isAttributeAt(offset);
    }

    /** The field attribute bits (0x20 protected, 0x10 numeric, 0x0C display, 0x01 modified) at offset. */
    public synchronized int getFieldAttribute(int offset) {
        // The low six bits only, the same bits that setField keeps for drawing.
        return fields.getMaskedByte(offset) & 0x3F;
    }

    public int getCursorAddress() {
        return cursor;
    }

    public synchronized byte nextFieldAttribute(int[] position) {
        return fields.nextAttribute(position);
    }

    public synchronized byte previousFieldAttribute(int[] position) {
        return fields.previousAttribute(position);
    }

    /**
     * The attribute of the unprotected field before position[0], wrapping from the screen start to
     * its end (Back Tab); 0 when there is none.
     */
    public synchronized byte previousFieldAttributeAt(int[] position) {
        return fields.previousUnprotectedWrap(position);
    }

    /** Cursor to the first position of the first unprotected field, or 0 when there is none. */
    public synchronized void home() {
        int[] position = new int[] { -1 };
        // Passing -1 starts the search before cell 0. cursorCounter rises even when the cursor
        // does not move.
        cursor = fields.nextUnprotected(position) != 0 ? (position[0] + 1) % size() : 0;
        cursorCounter++;
    }

    public synchronized void unlockKeyboard() {
        locked = false;
        // Wakes any thread that is waiting on this terminal for the keyboard.
        notifyAll();
    }

    public long getScreenStamp() {
        return stamp;
    }

    void attributeChanged(int offset) {
        // Any attribute change marks the screen dirty, whatever the offset.
        dirty = true;
    }

    /** A checksum of the characters and field attributes. */
    public synchronized long getCrc32() {
        CRC32 crc = new CRC32();
        // Covers only the first size() bytes of the grid array.
        crc.update(screenBytes, 0, size());
        for (int a = 0; a < size(); a++) {
            // CRC32.update(int) uses the low eight bits. The 0x80 flag makes an attribute cell
            // with bits 0 differ from a plain cell whose attribute byte is 0.
            crc.update(fields.getMaskedByte(a) | (fields.isAttributeAt(a) ? 0x80 : 0));
        }
        return crc.getValue();
    }
}
