/*
 * Emulates a character terminal over a telnet or SSL conduit. receiveUntil decodes each incoming
 * byte with the active codec and feeds it, one at a time, through the static state and action
 * tables that initTables builds. The ControlSequence actions then call back into the
 * package-private methods here to write text, move the cursor, scroll, clear, switch code pages
 * and answer the host. Screen text lives in screenBytes, with a parallel cellCharsets array, while
 * ScreenBuffer keeps the attributes. Keys and typed text go out through sendText, usually followed
 * by waitForPrompt to take in the reply. initialize must run before anything is received, since it
 * sizes the arrays and resets the parser state.
 */
package com.talrorel.telnet;

import com.talrorel.AbstractTerminal;
import com.talrorel.CharsetCodec;
import com.talrorel.Key;
import com.talrorel.util.Loggable;
import com.talrorel.util.Packet;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Util;
import com.talrorel.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Cursor, region and cell positions are all linear offsets into screenBytes, computed as row *
 * columns + column, so most methods convert them with / and % by getColumns().
 */
public class VtTerminal extends AbstractTerminal {

  /**
   * These are indexes into charsetCodecs: G0 picks AsciiCharset, G1 picks PoundAsciiCharset and
   * UTF8 picks Utf8Codec, and cellCharsets stores the same indexes.
   */
  public static int CHARSET_G0 = 0;

  public static int CHARSET_G1 = 1;

  public static int CHARSET_UTF8 = 2;

  /**
   * NUL also marks an empty cell in screenBytes, and such a cell reads back as a space.
   */
  private static char NUL = 0x00;

  private static char ENQ = 0x05;

  private static char BEL = 0x07;

  private static char BS = 0x08;

  private static char HT = 0x09;

  private static char LF = 0x0A;

  private static char VT = 0x0B;

  private static char FF = 0x0C;

  private static char CR = 0x0D;

  private static char SO = 0x0E;

  private static char SI = 0x0F;

  private static char CAN = 0x18;

  private static char SUB = 0x1A;

  private static char ESC = 0x1B;

  /**
   * IND, NEL, HTS, HTJ, RI and CSI are single-byte 8-bit controls that initTables binds in every
   * state, so CSI starts a control sequence just as ESC [ does.
   */
  private static char IND = 0x84;

  private static char NEL = 0x85;

  private static char HTS = 0x88;

  private static char HTJ = 0x89;

  private static char RI = 0x8D;

  private static char CSI = 0x9B;

  /**
   * STATE_GROUND must stay 0, because transitions entries that initTables leaves unset keep the
   * int default 0 and so fall back to ground.
   */
  private static int STATE_GROUND = 0;

  private static int STATE_ESCAPE = 1;

  private static int STATE_CSI = 2;

  private static int STATE_CSI_NUMBER = 3;

  private static int STATE_CHARSET_G0 = 4;

  private static int STATE_CHARSET_G1 = 5;

  private static int STATE_STRING = 6;

  private static int STATE_STRING_ESC = 7;

  private static int STATE_HASH = 8;

  private static int STATE_COUNT = 9;

  // Parser tables: next state and action for each state and input byte.
  private static int[][] transitions = new int[STATE_COUNT][256];

  /**
   * Shared by all instances; the second dimension covers every byte value from 0 to 255.
   */
  private static ControlSequence[][] actions = new ControlSequence[transitions.length][transitions[0].length];

  /**
   * Set once the static tables are built, so later constructors skip rebuilding them.
   */
  private static boolean tablesReady;

  /**
   * Function-key sequences are chosen on the first initialize only and kept through later calls.
   */
  private boolean keysInitialized;

  /**
   * Characters received since the last action that reported completion; writeReceived writes them
   * to the screen and logText prints them.
   */
  private StringBuffer receivedText = new StringBuffer(16);

  /**
   * Holds one StringBuffer per numeric parameter of the current control sequence; bufferIndex
   * selects the one being filled.
   */
  private ArrayList bufferList = new ArrayList();

  private int bufferIndex;

  private ScreenBuffer screen;

  private String answerback;

  private boolean newlineMode;

  private boolean standardKeypad;

  /**
   * When off, a character written in the last column leaves the cursor there, so the next
   * character overwrites that cell instead of wrapping.
   */
  private boolean autoWrap;

  /**
   * When set, writeReceived offsets cells by regionTop, and getRows counts rows only down to
   * regionBottom.
   */
  private boolean originMode;

  /** Set when a character filled the last column: the wrap waits for the next character. */
  private boolean wrapPending;

  private String[] keySequences = new String[Key.COUNT];

  /**
   * Order matters: the CHARSET constants and the values in cellCharsets and codepages are indexes
   * into this array.
   */
  private CharsetCodec[] charsetCodecs = { new AsciiCharset(), new PoundAsciiCharset(), new Utf8Codec() };

  /**
   * Slots for G0 and G1, each holding a charsetCodecs index; selectCodepageIndex makes one of them
   * active.
   */
  private int[] codepages = new int[2];

  /**
   * One flag per column, replaced whenever initialize or clearTabStops runs.
   */
  private boolean[] tabStops;

  /**
   * Four LED flags, set through setLed.
   */
  private boolean[] leds;

  /**
   * Index of the codec used to decode incoming bytes, to encode outgoing text and to tag each
   * written cell.
   */
  private int codepage;

  /**
   * Current parser state, used as a row index into transitions and actions.
   */
  private int state;

  /**
   * Codec index for each screen cell, so a cell is decoded with the codec it was written with even
   * after the active code page changes.
   */
  private int[] cellCharsets;

  /**
   * regionTop is the first cell of the scroll region's top row, and regionBottom is one past the
   * last cell of its bottom row.
   */
  private int regionTop;

  private int regionBottom;

  /**
   * Cursor offset and code page stored by saveCursor and put back by restoreCursor.
   */
  private int savedCursor;

  private int savedCodepage;

  /**
   * The wait for the first data and then for further data when waitForPrompt calls receiveUntil.
   */
  private int mainReceiveTimeout;

  private int trailingReceiveTimeout;

  /**
   * In origin mode, rows are counted only down to the bottom of the scroll region. For example,
   * region rows 3 to 10 with 80 columns give regionBottom 800, so getRows returns 10.
   */
  public int getRows() {
    if (originMode) {
      return regionBottom / getColumns();
    } else {
      return super.getRows();
    }
  }

  /**
   * Stores the product and version in the settings and fills the key sequences that never change.
   * It then reads the receive timeouts, with defaults 1000 and 10, and builds the static parser
   * tables unless an earlier instance has already built them.
   */
  public VtTerminal(TalrorelProperties settings, final Loggable log) throws TalrorelException {
    super(settings, log);

    settings.set("talrorel.product", "VT");
    settings.set("talrorel.version", "1.1.1");

    // NONE maps to an empty sequence, which isKeySuppressed reports as suppressed; Tab, Delete and
    // Backspace send fixed control characters.
    keySequences[Key.NONE.getCode()] = "";
    keySequences[Key.TAB.getCode()] = "\t";
    keySequences[Key.DELETE.getCode()] = "\u007f";
    keySequences[Key.BACKSPACE.getCode()] = "\b";

    mainReceiveTimeout = settings.getInt("mainTextReceiveTimeout", 1000);
    trailingReceiveTimeout = settings.getInt("trailingTextReceiveTimeout", 10);

    initTables();
  }

  /**
   * Empties each parameter buffer in place rather than dropping it, so appendToBuffer reuses the
   * same StringBuffer objects.
   */
  void clearBuffers() {
    for (Iterator i = bufferList.iterator(); i.hasNext();) {
      StringBuffer buffer = (StringBuffer) i.next();
      buffer.setLength(0);
    }
    bufferIndex = 0;
  }

  /**
   * Resets the terminal for a new session. It picks the function-key sequences on the first call,
   * resets the code pages, and sizes the screen, cell and tab arrays from the column and row
   * counts. It then restores the parser, region, mode and screen state before handing on to the
   * superclass.
   */
  protected void initialize() {
    String terminalType = settings.get("talrorel.terminal", "").toUpperCase();
    if (!keysInitialized) {
      // An extended conduit gets ESC [ M to ESC [ X. Otherwise the XTERM terminal type gets ESC [
      // 11~ style codes, and any other type gets ESC O P to ESC O S for F1 to F4 and ESC [ n~
      // codes for the rest.
      if (conduit.isExtended()) {
        keySequences[Key.F1.getCode()] = ESC + "[M";
        keySequences[Key.F2.getCode()] = ESC + "[N";
        keySequences[Key.F3.getCode()] = ESC + "[O";
        keySequences[Key.F4.getCode()] = ESC + "[P";
        keySequences[Key.F5.getCode()] = ESC + "[Q";
        keySequences[Key.F6.getCode()] = ESC + "[R";
        keySequences[Key.F7.getCode()] = ESC + "[S";
        keySequences[Key.F8.getCode()] = ESC + "[T";
        keySequences[Key.F9.getCode()] = ESC + "[U";
        keySequences[Key.F10.getCode()] = ESC + "[V";
        keySequences[Key.F11.getCode()] = ESC + "[W";
        keySequences[Key.F12.getCode()] = ESC + "[X";
      } else {
        if (terminalType.equals("XTERM")) {
          keySequences[Key.F1.getCode()] = ESC + "[11~";
          keySequences[Key.F2.getCode()] = ESC + "[12~";
          keySequences[Key.F3.getCode()] = ESC + "[13~";
          keySequences[Key.F4.getCode()] = ESC + "[14~";
          keySequences[Key.F5.getCode()] = ESC + "[15~";
          keySequences[Key.F6.getCode()] = ESC + "[17~";
          keySequences[Key.F7.getCode()] = ESC + "[18~";
          keySequences[Key.F8.getCode()] = ESC + "[19~";
          keySequences[Key.F9.getCode()] = ESC + "[20~";
          keySequences[Key.F10.getCode()] = ESC + "[21~";
          keySequences[Key.F11.getCode()] = ESC + "[23~";
          keySequences[Key.F12.getCode()] = ESC + "[24~";
        } else {
          keySequences[Key.F1.getCode()] = ESC + "OP";
          keySequences[Key.F2.getCode()] = ESC + "OQ";
          keySequences[Key.F3.getCode()] = ESC + "OR";
          keySequences[Key.F4.getCode()] = ESC + "OS";
          keySequences[Key.F5.getCode()] = ESC + "[15~";
          keySequences[Key.F6.getCode()] = ESC + "[17~";
          keySequences[Key.F7.getCode()] = ESC + "[18~";
          keySequences[Key.F8.getCode()] = ESC + "[19~";
          keySequences[Key.F9.getCode()] = ESC + "[20~";
          keySequences[Key.F10.getCode()] = ESC + "[21~";
          keySequences[Key.F11.getCode()] = ESC + "[23~";
          keySequences[Key.F12.getCode()] = ESC + "[24~";
        }
      }
      keysInitialized = true;
    }

    // Each slot starts with its own codec, and G0 is active.
    codepages[0] = CHARSET_G0;
    codepages[1] = CHARSET_G1;
    codepage = codepages[0];

    answerback = settings.get("answerback", "");
    logText("Answerback", answerback);

    rows = settings.getInt("talrorel.rows", rows);
    // Origin mode is cleared before sizing, so getRows returns the full row count rather than one
    // based on the previous scroll region.
    originMode = false;
    screenBytes = new byte[getColumns() * getRows()];
    cellCharsets = new int[getColumns() * getRows()];
    tabStops = new boolean[getColumns()];

    // Any partly received sequence is discarded, and parsing restarts in ground state with empty
    // parameters.
    receivedText.setLength(0);
    clearBuffers();
    state = STATE_GROUND;
    wrapPending = false;
    regionTop = 0;
    // The scroll region starts as the whole screen.
    regionBottom = screenBytes.length;
    savedCursor = 0;
    savedCodepage = codepages[0];
    int columns = getColumns();
    // Default tab stops fall on columns 0, 8, 16 and so on.
    for (int i = 0; i < columns; ++i) {
      if (i % 8 == 0) {
        tabStops[i] = true;
      }
    }
    leds = new boolean[4];

    autoWrap = settings.getBoolean("autowrap", true);
    // setNewlineMode runs before setStandardKeypad(true), which copies the resulting Enter
    // sequence to keypad Enter again.
    setNewlineMode(settings.getBoolean("newlineMode", false));
    setStandardKeypad(true);
    setStandardArrows(true);

    // A new ScreenBuffer drops any attributes left from an earlier session.
    screen = new ScreenBuffer(this);

    dirty = false;
    super.initialize();
  }

  void setNewlineMode(boolean newlineMode) {
    log.info("Newline mode=" + newlineMode);
    // The stored flag is set when Enter sends CR LF.
    if (newlineMode) {
      keySequences[Key.ENTER.getCode()] = "\r\n";
      this.newlineMode = true;
    } else {
      keySequences[Key.ENTER.getCode()] = "\r";
      this.newlineMode = false;
    }

    // Keypad Enter mirrors Enter only in standard keypad mode; in application mode it keeps ESC O
    // M.
    if (standardKeypad) {
      keySequences[Key.KEYPAD_ENTER.getCode()] = keySequences[Key.ENTER.getCode()];
    }
  }

  /**
   * Standard mode maps the keypad keys to empty sequences, which sendKey turns into the plain
   * digit or sign. Application mode sends ESC O followed by a letter.
   */
  void setStandardKeypad(boolean standardKeypad) {
    log.info("Standard keypad=" + standardKeypad);
    this.standardKeypad = standardKeypad;
    if (standardKeypad) {
      keySequences[Key.KEYPAD_0.getCode()] = "";
      keySequences[Key.KEYPAD_1.getCode()] = "";
      keySequences[Key.KEYPAD_2.getCode()] = "";
      keySequences[Key.KEYPAD_3.getCode()] = "";
      keySequences[Key.KEYPAD_4.getCode()] = "";
      keySequences[Key.KEYPAD_5.getCode()] = "";
      keySequences[Key.KEYPAD_6.getCode()] = "";
      keySequences[Key.KEYPAD_7.getCode()] = "";
      keySequences[Key.KEYPAD_8.getCode()] = "";
      keySequences[Key.KEYPAD_9.getCode()] = "";
      keySequences[Key.KEYPAD_MINUS.getCode()] = "";
      keySequences[Key.KEYPAD_COMMA.getCode()] = "";
      keySequences[Key.KEYPAD_PERIOD.getCode()] = "";
      keySequences[Key.KEYPAD_ENTER.getCode()] = keySequences[Key.ENTER.getCode()];
    } else {
      keySequences[Key.KEYPAD_0.getCode()] = ESC + "Op";
      keySequences[Key.KEYPAD_1.getCode()] = ESC + "Oq";
      keySequences[Key.KEYPAD_2.getCode()] = ESC + "Or";
      keySequences[Key.KEYPAD_3.getCode()] = ESC + "Os";
      keySequences[Key.KEYPAD_4.getCode()] = ESC + "Ot";
      keySequences[Key.KEYPAD_5.getCode()] = ESC + "Ou";
      keySequences[Key.KEYPAD_6.getCode()] = ESC + "Ov";
      keySequences[Key.KEYPAD_7.getCode()] = ESC + "Ow";
      keySequences[Key.KEYPAD_8.getCode()] = ESC + "Ox";
      keySequences[Key.KEYPAD_9.getCode()] = ESC + "Oy";
      keySequences[Key.KEYPAD_MINUS.getCode()] = ESC + "Om";
      keySequences[Key.KEYPAD_COMMA.getCode()] = ESC + "Ol";
      keySequences[Key.KEYPAD_PERIOD.getCode()] = ESC + "On";
      keySequences[Key.KEYPAD_ENTER.getCode()] = ESC + "OM";
    }
  }

  /**
   * Picks the cursor-key sequences: ESC [ plus a letter when standard, ESC O plus a letter
   * otherwise.
   */
  void setStandardArrows(boolean standardArrows) {
    log.info("Standard arrows=" + standardArrows);
    if (standardArrows) {
      keySequences[Key.UP_ARROW.getCode()] = ESC + "[A";
      keySequences[Key.DOWN_ARROW.getCode()] = ESC + "[B";
      keySequences[Key.RIGHT_ARROW.getCode()] = ESC + "[C";
      keySequences[Key.LEFT_ARROW.getCode()] = ESC + "[D";
    } else {
      keySequences[Key.UP_ARROW.getCode()] = ESC + "OA";
      keySequences[Key.DOWN_ARROW.getCode()] = ESC + "OB";
      keySequences[Key.RIGHT_ARROW.getCode()] = ESC + "OC";
      keySequences[Key.LEFT_ARROW.getCode()] = ESC + "OD";
    }
  }

  /**
   * Logs one line per screen row. The cursor cell shows as '^', hidden and NUL cells show as
   * spaces, and other cells are decoded with the codec recorded for them.
   */
  protected void dumpScreen(String message) throws TalrorelException {
    if (log.isInfoEnabled()) {
      int rowWidth = getColumns();
      StringBuffer sb = new StringBuffer(screenBytes.length);
      synchronized (sb) {
        sb.append(message);
        sb.append(Logger.NL);
        for (int row = 0; row < screenBytes.length; row += rowWidth) {
          for (int cell = row; cell < row + rowWidth; ++cell) {
            boolean hidden = screen.isHidden(cell);
            if (cell == cursor) {
              sb.append('^');
            } else {
              if (hidden) {
                sb.append(' ');
              } else {
                if (screenBytes[cell] == NUL) {
                  sb.append(' ');
                } else {
                  sb.append(charsetCodecs[cellCharsets[cell]].decode(screenBytes[cell]));
                }
              }
            }
          }
          sb.append(Logger.NL);
        }
      }
      log.info(sb.toString());
    }
  }

  /**
   * The talrorel.ssl setting selects the SSL conduit class name in place of the plain one.
   */
  protected String getConduitClassName() {
    String className = "com.talrorel.telnet.ConduitVt";
    if (settings.getBoolean("talrorel.ssl", false)) {
      className = "com.talrorel.telnet.SslConduitVt";
    }

    return className;
  }

  /**
   * A key is available when its code lies within the table and it has a sequence assigned, even an
   * empty one.
   */
  protected boolean isKeyAvailable(Key item) {
    if (item.getCode() < keySequences.length && keySequences[item.getCode()] != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only Key.NONE is suppressed.
   */
  protected boolean isKeySuppressed(Key item) throws TalrorelException {
    if (item.getCode() == Key.NONE.getCode()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads host output with the configured timeouts and no end text, then refreshes the screen; it
   * shares this object's lock with sendText.
   */
  private synchronized void waitForPrompt() throws TalrorelException {
    receiveUntil(mainReceiveTimeout, trailingReceiveTimeout, null);
    updateScreen();
  }

  /**
   * Sends the key's sequence and decides whether to wait for the host's reply. A null sequence
   * sends nothing. An empty sequence stands for a key sent as plain text, such as a keypad key in
   * standard mode, or as a break (F5), and it never waits. Backspace and Delete do not wait while
   * the cell before the cursor is unprotected. Otherwise the key's wait flag decides.
   */
  protected void sendKey(Key key) throws TalrorelException {
    String keySequence;
    boolean enterType = false;
    int keyIndex = key.getCode();
    keySequence = keySequences[keyIndex];
    if (keySequence == null) {
      return;
    }
    if (keySequence.equals("")) {
      if (keyIndex == Key.F5.getCode()) {
        conduit.sendBreak();
      } else {
        if (keyIndex == Key.KEYPAD_COMMA.getCode()) {
          keySequence = ",";
        } else {
          if (keyIndex == Key.KEYPAD_MINUS.getCode()) {
            keySequence = "-";
          } else {
            if (keyIndex == Key.KEYPAD_PERIOD.getCode()) {
              keySequence = ".";
            } else {
              // The remaining keypad keys become a digit: '0' plus the offset of the key's code
              // from the code of KEYPAD_0.
              keySequence = new String(new char[] { (char) ('0' + (keyIndex - Key.KEYPAD_0.getCode())) });
            }
          }
        }
      }
      enterType = true;
    } else {
      if ((keyIndex == Key.BACKSPACE.getCode() || keyIndex == Key.DELETE.getCode())) {
        if (cursor > 0 && !screen.isProtected(cursor - 1)) {
          enterType = true;
        } else {
          enterType = !key.isWaitKey();
        }
      } else {
        enterType = !key.isWaitKey();
      }
    }
    // After F5 sends its break the sequence is still empty, so nothing more goes out.
    if (!keySequence.equals("")) {
      sendText(keySequence);
    }
    if (!enterType) {
      waitForPrompt();
    }
  }

  /**
   * Writes the text on one log line, with each char first reduced to its low byte. ESC appears as
   * the word ESC, bytes 32 to 126 appear as themselves, other values appear in hex, and NUL is
   * left out.
   */
  private void logText(String title, String text) {
    if (log.isInfoEnabled()) {
      StringBuffer sb = new StringBuffer(title);
      char[] charArray = text.toCharArray();
      synchronized (sb) {
        sb.append(": ");
        for (int i = 0; i < charArray.length; ++i) {
          int c = charArray[i] & 0xFF;
          if (c == ESC) {
            sb.append("ESC");
          } else {
            if (c != 0) {
              if (c >= 32 && c <= 126) {
                sb.append(charArray[i]);
              } else {
                sb.append(Util.toHex((byte) charArray[i]));
              }
            }
          }
        }
        log.info(sb.toString());
      }
    }
  }

  /**
   * Feeds received bytes through the parser and returns how many arrived. The first receive waits
   * up to preTimeout. After data has arrived, later receives wait up to postTimeout, which is
   * reduced by the milliseconds elapsed since the first data. The loop ends when a receive returns
   * nothing, when postTimeout falls below zero, or when endOfText has appeared in this call's
   * text; that last check runs before each receive.
   */
  protected int receiveUntil(int preTimeout, int postTimeout, String endOfText) throws TalrorelException {
    int totalReceived = 0;
    StringBuffer text = new StringBuffer(16);
    boolean firstTimeSeen = false;
    long startTime = 0;
    while (postTimeout >= 0) {
      if (!Util.isEmpty(endOfText) && text.toString().indexOf(endOfText) != -1) {
        break;
      }
      int timeout = preTimeout;
      if (firstTimeSeen) {
        timeout = postTimeout;
      }
      Packet received = conduit.receive(timeout);
      int receivedLength = received.size();
      totalReceived += receivedLength;
      for (int i = 0; i < receivedLength; ++i) {
        int value = received.read() & 0xFF;
        // Each byte is decoded with the code page active at that moment, so a charset switch made
        // by an action applies to the bytes after it in the same packet.
        char c = charsetCodecs[codepage].decode((byte) value);
        receivedText.append(c);
        text.append(c);
        // The action is chosen by the state before this byte, and the state moves on only after
        // the action has run.
        ControlSequence sequence = actions[state][value];
        // A true result means the action consumed the pending text. Non-printable bytes are then
        // logged with the action's name, and printable bytes are logged only when they end a
        // sequence outside ground state.
        if (sequence.handle(this, c)) {
          if (value != 0) {
            if (value >= 32 && value <= 126) {
              if (state != STATE_GROUND) {
                logText("Received", receivedText.toString());
              }
            } else {
              if (sequence.toString() == null) {
                log.info("Received " + Util.toHex((byte) value));
              } else {
                if (log.isInfoEnabled()) {
                  StringBuffer sb = new StringBuffer("Received ");
                  synchronized (sb) {
                    sb.append(sequence);
                    sb.append(",");
                    sb.append(Util.toHex((byte) value));
                    log.info(sb.toString());
                  }
                }
              }
            }
          }
          // Clearing here makes the next sequence or run of text start with empty text and
          // parameters.
          receivedText.setLength(0);
          clearBuffers();
        }
        state = transitions[state][value];
      }
      // Each later packet subtracts the time since the first packet. For example, with postTimeout
      // 10, packets at 4 ms and 8 ms after the first leave 10 - 4 = 6 and then 6 - 8 = -2, which
      // ends the loop.
      if (postTimeout >= 0 && receivedLength > 0) {
        if (firstTimeSeen) {
          Date now = new Date();
          long duration = now.getTime() - startTime;
          postTimeout -= duration;
        } else {
          Date now = new Date();
          startTime = now.getTime();
          firstTimeSeen = true;
        }
      } else {
        break;
      }
    }
    return totalReceived;
  }

  /**
   * Reads length cells starting at offset. The offset wraps to 0 past the last cell, so a read
   * that runs off the bottom of the screen continues at the top. Hidden and NUL cells read as
   * spaces; other cells are decoded with their recorded codec.
   */
  protected char[] readChars(int offset, int length) throws TalrorelException {
    char[] chars = new char[length];
    if (length == 0) {
      return chars;
    }

    for (int i = 0; i < length; ++i) {
      if (screen.isHidden(offset)) {
        chars[i] = ' ';
      } else {
        if (screenBytes[offset] == NUL) {
          chars[i] = ' ';
        } else {
          chars[i] = charsetCodecs[cellCharsets[offset]].decode(screenBytes[offset]);
        }
      }
      offset++;
      offset %= screenBytes.length;
    }
    return chars;
  }

  /**
   * Encodes with the active code page and sends all the bytes as one packet.
   */
  private synchronized void sendText(String text) throws TalrorelException {
    byte[] bytes = charsetCodecs[codepage].encode(text);
    Packet message = new Packet(bytes.length);
    message.write(bytes);
    conduit.send(message);
  }

  /**
   * Rejects text that contains the sequence of any key except Tab, so text cannot carry keys. With
   * newline mode off, Enter is a lone carriage return, so any carriage return in the text fails.
   * The text is then sent, and the reply is awaited with the screen in typing mode.
   */
  protected void typeText(String text) throws TalrorelException {
    for (int i = 0; i < keySequences.length; ++i) {
      if (i != Key.TAB.getCode() && !Util.isEmpty(keySequences[i])) {
        if (text.indexOf(keySequences[i]) != -1) {
          throw new TalrorelException(TalrorelException.KEY_ERROR, Key.getName(i) + " key found in text");
        }
      }
    }

    sendText(text);
    screen.setTyping(true);
    waitForPrompt();
    screen.setTyping(false);
  }

  /**
   * Only startEnd[0] is read, and the result comes from the screen's attribute for that cell once
   * the connection check passes.
   */
  public int readChar(int[] startEnd) throws TalrorelException {
    checkConnection();
    return screen.getAttribute(startEnd[0]);
  }

  /**
   * Valid LED indexes are 0 to 3.
   */
  void setLed(int led, boolean on) throws TalrorelException {
    if (led < 0 || led >= leds.length) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid LED index " + led);
    }
    leds[led] = on;
  }

  /**
   * Moves every row of the region except the top one up by one row and blanks the bottom row. With
   * 80x24 and the whole screen as region, length is 1920 - 0 - 80 = 1840: cells 80 to 1919 move to
   * 0 to 1839, and cells 1840 to 1919 are cleared. Blanked cells get the G0 slot's codec, and
   * ScreenBuffer shifts its attributes the same way.
   */
  private void scrollUp() {
    int columns = getColumns();
    int length = regionBottom - regionTop - columns;
    System.arraycopy(screenBytes, regionTop + columns, screenBytes, regionTop, length);
    Arrays.fill(screenBytes, regionBottom - columns, regionBottom, (byte) NUL);
    System.arraycopy(cellCharsets, regionTop + columns, cellCharsets, regionTop, length);
    Arrays.fill(cellCharsets, regionBottom - columns, regionBottom, codepages[0]);
    screen.scrollUp(regionTop, regionBottom);
  }

  /**
   * The reverse of scrollUp: rows move down by one and the region's top row is blanked. With the
   * whole 80x24 screen, cells 0 to 1839 move to 80 to 1919, and cells 0 to 79 are cleared.
   */
  private void scrollDown() {
    int columns = getColumns();
    int length = regionBottom - regionTop - columns;
    System.arraycopy(screenBytes, regionTop, screenBytes, regionTop + columns, length);
    Arrays.fill(screenBytes, regionTop, regionTop + columns, (byte) NUL);
    System.arraycopy(cellCharsets, regionTop, cellCharsets, regionTop + columns, length);
    Arrays.fill(cellCharsets, regionTop, regionTop + columns, codepages[0]);
    screen.scrollDown(regionTop, regionBottom);
  }

  void setCursor(int row, int column) throws TalrorelException {
    int columns = getColumns();
    int rows = getRows();
    // A position past an edge stops at the last row or column, so ESC[999;999H goes to the last
    // cell.
    row = Math.min(Math.max(row, 0), rows - 1);
    column = Math.min(Math.max(column, 0), columns - 1);
    wrapPending = false;
    cursorCounter++;
    // The clamps above already keep row and column inside the screen, so the clamp below is a
    // second bound on the linear index.
    cursor = row * columns + column;
    if (cursor < 0) {
      cursor = 0;
    } else if (cursor >= columns * rows) {
      cursor = columns * rows - 1;
    }
  }

  /**
   * Moves the cursor by the given rows and columns. With scroll false the move is clamped to the
   * screen. With scroll true each offset may be at most one screen either way, and the move is
   * made on the linear offset, so a column overflow carries into the next row. Leaving the scroll
   * region then scrolls it.
   */
  void moveCursor(int rows, int columns, boolean scroll) throws TalrorelException {
    int maxColumns = getColumns();
    int maxRows = getRows();
    wrapPending = false;
    if (!scroll) {
      // Cursor moves without scrolling stop at the edges of the screen: they neither wrap to
      // another row nor leave the screen, however far they go.
      cursorCounter++;
      int row = Math.min(Math.max(cursor / maxColumns + rows, 0), maxRows - 1);
      int column = Math.min(Math.max(cursor % maxColumns + columns, 0), maxColumns - 1);
      cursor = row * maxColumns + column;
      return;
    }
    if (rows < -maxRows || rows > maxRows) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid row " + rows);
    }
    if (columns < -maxColumns || columns > maxColumns) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid column " + columns);
    }

    cursorCounter++;
    int from = cursor;
    // For example, cursor 79 plus one column gives 80, the first cell of the next row.
    cursor += (rows * maxColumns) + columns;
    if (cursor < regionTop && from >= regionTop) {
      // A move up out of the scroll region keeps the column on the top row of the region, and the
      // region scrolls down.
      cursor = regionTop + from % maxColumns;
      scrollDown();
    } else if (cursor < 0) {
      // Above the region, the cursor stops on the first row.
      cursor = from % maxColumns;
    } else {
      // Without autowrap, a single step right that lands in column 0 steps back again. With 80
      // columns, cursor 79 moves to 80 and back to 79, staying in the last column.
      if (!autoWrap && rows == 0 && columns == 1 && cursor % maxColumns == 0) {
        cursor--;
      } else {
        if (cursor >= regionBottom && from < regionBottom) {
          // A move down out of the scroll region keeps the column on the bottom row of the region,
          // and the region scrolls up by one line. For example, with 80x24 and the whole screen
          // as region, cursor 1925 becomes 23 * 80 + 5 = 1845.
          cursor = regionBottom - maxColumns + cursor % maxColumns;
          scrollUp();
        } else if (cursor >= maxColumns * maxRows) {
          // Below the region, the cursor stops on the last row.
          cursor = ((maxRows - 1) * maxColumns + cursor % maxColumns);
        }
      }
    }
  }

  /**
   * Writes receivedText to the screen at the cursor, one cell per byte. Bytes below space, and
   * bytes from 127 up, are stored as NUL and so read back as spaces. Any exception, including the
   * invalid-cursor one, is rethrown as CODEPAGE_ERROR with the text attached.
   */
  void writeReceived() throws TalrorelException {
    try {
      byte[] bytes;
      if (codepage == CHARSET_UTF8) {
        // UTF-8 text is encoded back to bytes so each byte fills one cell, and cellCharsets
        // records the codec needed to decode it again. Other code pages are single-byte, so their
        // own codec maps each char straight back to its byte.
        bytes = Utf8Codec.encode(receivedText.toString().toCharArray());
      } else {
        bytes = charsetCodecs[codepage].encode(receivedText.toString());
      }
      for (int i = 0; i < bytes.length; ++i) {
        int c = bytes[i] & 0xff;
        if (wrapPending) {
          moveCursor(0, 1, true);
        }
        int cell = cursor;
        // In origin mode the cursor is relative to the region's top, so regionTop is added to find
        // the cell.
        if (originMode) {
          cell += regionTop;
        }
        if (cell < 0 || cell >= screenBytes.length) {
          throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid cursor " + cell);
        }
        screenBytes[cell] = (c >= ' ' && c < 127 ? bytes[i] : (byte) NUL);
        cellCharsets[cell] = codepage;
        // ScreenBuffer applies the current attributes to the cell just written.
        screen.applyAttributes(cell);
        // Each written byte advances the cursor by one and may scroll the region. In the last
        // column the cursor stays, and the next character wraps and scrolls the same way as
        // cursor moves do.
        if (autoWrap && (cursor + 1) % getColumns() == 0) {
          wrapPending = true;
        } else {
          moveCursor(0, 1, true);
        }
      }
      // screenCounter grows by the number of bytes written.
      screenCounter += bytes.length;
    } catch (Exception e) {
      throw new TalrorelException(TalrorelException.CODEPAGE_ERROR, "Error decoding " + receivedText.toString(), e);
    }
  }

  /**
   * Adds a char to the current parameter buffer, first growing the list with empty buffers until
   * index bufferIndex exists.
   */
  void appendToBuffer(char c) {
    while (bufferList.size() <= bufferIndex) {
      bufferList.add(new StringBuffer());
    }
    ((StringBuffer) bufferList.get(bufferIndex)).append(c);
  }

  /**
   * Moves on to the next parameter. Its buffer is created only when a char is appended, so a
   * parameter with no digits counts as missing in getBufferedInt.
   */
  void nextBuffer() {
    bufferIndex++;
  }

  int getBufferIndex() {
    return bufferIndex;
  }

  /**
   * Returns parameter index as a number, or defaultVal when it is missing or empty. Values below
   * defaultVal are raised to it, so getBufferedInt(0, 1) on a parameter "0" returns 1. Text that
   * is not a non-negative integer is rethrown as TalrorelException.
   */
  int getBufferedInt(int index, int defaultVal) throws TalrorelException {
    if (bufferList.size() <= index) {
      return defaultVal;
    }
    String text = ((StringBuffer) bufferList.get(index)).toString();
    if (text.equals("")) {
      return defaultVal;
    }
    int value;
    try {
      value = Integer.parseInt(text);
      if (value < 0) {
        throw new NumberFormatException(text);
      }
    } catch (NumberFormatException e) {
      throw new TalrorelException(e);
    }
    if (value < defaultVal) {
      value = defaultVal;
    }
    return value;
  }

  void setGraphicMode(int mode) {
    screen.setMode(mode);
  }

  void resetGraphicModes(int mode) {
    screen.resetModes();
  }

  /**
   * Clears cells from start up to, but not including, end, resetting their codec to G0 and their
   * attributes in ScreenBuffer. start must not be negative and must not be past end.
   */
  void clearScreenRange(int start, int end) throws TalrorelException {
    if (start < 0 || start > end) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid clear screen start " + start);
    }
    if (end < 0 || end < start) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid clear screen end " + end);
    }
    Arrays.fill(screenBytes, start, end, (byte) NUL);
    Arrays.fill(cellCharsets, start, end, CHARSET_G0);
    screen.clearRange(start, end);
  }

  /**
   * Makes the codec held in slot index 0 or 1 the active one.
   */
  void selectCodepageIndex(int index) throws TalrorelException {
    if (index < 0 || index >= codepages.length) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid codepage index " + index);
    }
    codepage = codepages[index];
  }

  void sendAnswerback() throws TalrorelException {
    log.info("Sending answerback");
    sendText(answerback);
  }

  void logInfo(String string) {
    log.info(string);
  }

  /**
   * A bell changes no cell but counts as both an event and a screen change.
   */
  void ringBell() {
    eventCounter++;
    screenCounter++;
  }

  /**
   * Stores codec codepage in slot index. When the active codec equals the slot's current one, the
   * active codec changes too, so redesignating the active set takes effect at once. For example,
   * with G0 holding 0 and 0 active, setCodepage(0, 2) makes 2 active.
   */
  void setCodepage(int index, int codepage) throws TalrorelException {
    if (index < 0 || index >= codepages.length) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid codepage index " + index);
    }
    if (codepage < 0 || codepage >= charsetCodecs.length) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid codepage " + codepage);
    }
    if (this.codepage == codepages[index]) {
      this.codepage = codepage;
    }
    codepages[index] = codepage;
  }

  /**
   * Stores the cursor and code page; attributes are saved in ScreenBuffer only when withAttributes
   * is set.
   */
  void saveCursor(boolean withAttributes) {
    savedCursor = cursor;
    savedCodepage = codepage;
    if (withAttributes) {
      screen.saveState();
    }
  }

  /**
   * Restores what saveCursor stored; before any save, that is cell 0 and the G0 codec set by
   * initialize.
   */
  void restoreCursor(boolean withAttributes) {
    cursor = savedCursor;
    codepage = savedCodepage;
    if (withAttributes) {
      screen.restoreState();
    }
  }

  boolean isNewlineMode() {
    return newlineMode;
  }

  void setAutoWrap(boolean autoWrap) {
    this.autoWrap = autoWrap;
  }

  void setOriginMode(boolean originMode) {
    this.originMode = originMode;
  }

  void sendDeviceAttributes() throws TalrorelException {
    // A VT102 answers ESC[?6c, a VT100 with advanced video ESC[?1;2c.
    sendText(ESC + "[?" + (vt102 ? "6" : "1;2") + "c");
  }

  void sendDeviceStatus() throws TalrorelException {
    // The answer to a status request (ESC[5n) is "terminal OK".
    sendText(ESC + "[0n");
  }

  /**
   * Reports the cursor 1-based: cursor 165 with 80 columns gives row 3 and column 6, and sends
   * ESC[3;6R.
   */
  void sendCursorPosition() throws TalrorelException {
    int columns = getColumns();
    int row = cursor / columns + 1;
    int column = cursor % columns + 1;
    sendText(ESC + "[" + row + ";" + column + "R");
  }

  /**
   * Rows arrive 1-based and are converted to 0-based before checking; the bottom row belongs to the
   * region. For example, rows 1 to 24 with 80 columns give regionTop 0 and regionBottom
   * 24 * 80 = 1920. The cursor is then homed.
   */
  void setScrollRegion(int startRow, int endRow) throws TalrorelException {
    int rows = getRows();
    startRow--;
    if (startRow < 0 || startRow > rows || startRow >= endRow) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid begin region " + startRow);
    }
    endRow--;
    if (endRow < 0 || endRow >= rows || endRow <= startRow) {
      throw new TalrorelException(TalrorelException.MODEL_ERROR, "Invalid end region " + endRow);
    }
    int columns = getColumns();
    regionTop = startRow * columns;
    regionBottom = (endRow + 1) * columns;
    setCursor(0, 0);
  }

  /**
   * Sets or clears the tab stop at the cursor's column.
   */
  void setTabStopHere(boolean setTabStop) {
    int columns = getColumns();
    int column = cursor % columns;
    tabStops[column] = setTabStop;
  }

  /**
   * A fresh array leaves every column without a stop.
   */
  void clearTabStops() {
    tabStops = new boolean[getColumns()];
  }

  /**
   * Moves to the next stop right of the cursor on the same row, and leaves the cursor where it is
   * when no stop lies to the right. With default stops and 80 columns, cursor 163 (row 2, column
   * 3) moves to 160 + 8 = 168.
   */
  void advanceToNextTab() {
    int columns = getColumns();
    int column = cursor % columns + 1;
    for (int i = column; i < columns; ++i) {
      if (tabStops[i]) {
        cursor = cursor / columns * columns + i;
        break;
      }
    }
  }

  /**
   * Builds the shared tables once, for all instances. Every entry first gets the empty-name
   * action. Then, in every state, C0 controls and DEL get the null-name action and keep the state,
   * bytes 128 to 255 get the empty-name action and keep the state, and the named C0 and 8-bit
   * controls are bound. Printable bytes not listed keep transition 0, so they return to ground.
   */
  private synchronized void initTables() throws TalrorelException {
    if (tablesReady) {
      return;
    }
    for (int i = 0; i < transitions.length; ++i) {
      for (int j = 0; j < transitions[0].length; ++j) {
        actions[i][j] = ControlSequence.find("");
      }
    }
    for (int i = 0; i < transitions.length; ++i) {
      for (int j = 0; j < 32; ++j) {
        actions[i][j] = ControlSequence.find(null);
        transitions[i][j] = i;
      }
      actions[i][127] = ControlSequence.find(null);
      transitions[i][127] = i;
      for (int j = 128; j <= 255; ++j) {
        actions[i][j] = ControlSequence.find("");
        transitions[i][j] = i;
      }
      actions[i][ENQ] = ControlSequence.find("ENQ");
      actions[i][BEL] = ControlSequence.find("BEL");
      actions[i][BS] = ControlSequence.find("BS");
      actions[i][HT] = ControlSequence.find("HT");
      actions[i][LF] = ControlSequence.find("LF");
      actions[i][VT] = ControlSequence.find("LF");
      actions[i][FF] = ControlSequence.find("LF");
      actions[i][CR] = ControlSequence.find("CR");
      actions[i][SO] = ControlSequence.find("SI|SO");
      actions[i][SI] = ControlSequence.find("SI|SO");
      actions[i][CAN] = ControlSequence.find(null);
      // CAN and SUB abort any sequence by returning to ground.
      transitions[i][CAN] = STATE_GROUND;
      actions[i][SUB] = ControlSequence.find(null);
      transitions[i][SUB] = STATE_GROUND;
      actions[i][ESC] = ControlSequence.find("SKIP");
      // ESC and the 8-bit CSI restart parsing from any state, even in the middle of another
      // sequence.
      transitions[i][ESC] = STATE_ESCAPE;
      actions[i][IND] = ControlSequence.find("ESCD|E|M");
      actions[i][NEL] = ControlSequence.find("ESCD|E|M");
      actions[i][HTS] = ControlSequence.find("ESCH");
      actions[i][HTJ] = ControlSequence.find("HT");
      actions[i][RI] = ControlSequence.find("ESCD|E|M");
      actions[i][CSI] = ControlSequence.find("SKIP");
      transitions[i][CSI] = STATE_CSI;
    }
    // The bytes that may follow ESC: introducers for CSI, charset and # sequences, and
    // single-letter commands that return to ground.
    actions[STATE_ESCAPE]['['] = ControlSequence.find("SKIP");
    transitions[STATE_ESCAPE]['['] = STATE_CSI;
    actions[STATE_ESCAPE]['('] = ControlSequence.find("SKIP");
    transitions[STATE_ESCAPE]['('] = STATE_CHARSET_G0;
    actions[STATE_ESCAPE][')'] = ControlSequence.find("SKIP");
    transitions[STATE_ESCAPE][')'] = STATE_CHARSET_G1;
    actions[STATE_ESCAPE]['#'] = ControlSequence.find("SKIP");
    transitions[STATE_ESCAPE]['#'] = STATE_HASH;
    actions[STATE_ESCAPE]['D'] = ControlSequence.find("ESCD|E|M");
    transitions[STATE_ESCAPE]['D'] = STATE_GROUND;
    actions[STATE_ESCAPE]['E'] = ControlSequence.find("ESCD|E|M");
    transitions[STATE_ESCAPE]['E'] = STATE_GROUND;
    actions[STATE_ESCAPE]['M'] = ControlSequence.find("ESCD|E|M");
    transitions[STATE_ESCAPE]['M'] = STATE_GROUND;
    actions[STATE_ESCAPE]['='] = ControlSequence.find("ESC=|>");
    transitions[STATE_ESCAPE]['='] = STATE_GROUND;
    actions[STATE_ESCAPE]['>'] = ControlSequence.find("ESC=|>");
    transitions[STATE_ESCAPE]['>'] = STATE_GROUND;
    actions[STATE_ESCAPE]['N'] = ControlSequence.find(null);
    transitions[STATE_ESCAPE]['N'] = STATE_GROUND;
    actions[STATE_ESCAPE]['O'] = ControlSequence.find(null);
    transitions[STATE_ESCAPE]['O'] = STATE_GROUND;
    actions[STATE_ESCAPE]['7'] = ControlSequence.find("ESC7|8|[s|u");
    transitions[STATE_ESCAPE]['7'] = STATE_GROUND;
    actions[STATE_ESCAPE]['8'] = ControlSequence.find("ESC7|8|[s|u");
    transitions[STATE_ESCAPE]['8'] = STATE_GROUND;
    actions[STATE_ESCAPE]['c'] = ControlSequence.find("ESCc|[y");
    transitions[STATE_ESCAPE]['c'] = STATE_GROUND;
    actions[STATE_ESCAPE]['Z'] = ControlSequence.find("ESCZ|[c|n");
    transitions[STATE_ESCAPE]['Z'] = STATE_GROUND;
    actions[STATE_ESCAPE]['Z'] = ControlSequence.find("ESCZ|[c|n");
    transitions[STATE_ESCAPE]['Z'] = STATE_GROUND;
    actions[STATE_ESCAPE]['H'] = ControlSequence.find("ESCH");
    transitions[STATE_ESCAPE]['H'] = STATE_GROUND;
    // Inside CSI, any printable byte not bound below ends the sequence with the null-name action,
    // while digits build the current parameter and ';' moves on to the next one without leaving
    // CSI.
    for (int i = ' '; i <= '~'; ++i) {
      actions[STATE_CSI][i] = ControlSequence.find(null);
      transitions[STATE_CSI][i] = STATE_GROUND;
    }
    for (int i = '0'; i <= '9'; ++i) {
      actions[STATE_CSI][i] = ControlSequence.find("NUMBER");
      transitions[STATE_CSI][i] = STATE_CSI;
    }
    actions[STATE_CSI][';'] = ControlSequence.find("INCREMENT");
    transitions[STATE_CSI][';'] = STATE_CSI;
    actions[STATE_CSI]['H'] = ControlSequence.find("ESC[H|f");
    transitions[STATE_CSI]['H'] = STATE_GROUND;
    actions[STATE_CSI]['f'] = ControlSequence.find("ESC[H|f");
    transitions[STATE_CSI]['f'] = STATE_GROUND;
    actions[STATE_CSI]['A'] = ControlSequence.find("ESC[A|B|C|D");
    transitions[STATE_CSI]['A'] = STATE_GROUND;
    actions[STATE_CSI]['B'] = ControlSequence.find("ESC[A|B|C|D");
    transitions[STATE_CSI]['B'] = STATE_GROUND;
    actions[STATE_CSI]['C'] = ControlSequence.find("ESC[A|B|C|D");
    transitions[STATE_CSI]['C'] = STATE_GROUND;
    actions[STATE_CSI]['D'] = ControlSequence.find("ESC[A|B|C|D");
    transitions[STATE_CSI]['D'] = STATE_GROUND;
    actions[STATE_CSI]['m'] = ControlSequence.find("ESC[m");
    transitions[STATE_CSI]['m'] = STATE_GROUND;
    actions[STATE_CSI]['q'] = ControlSequence.find("ESC[q");
    transitions[STATE_CSI]['q'] = STATE_GROUND;
    actions[STATE_CSI]['J'] = ControlSequence.find("ESC[J");
    transitions[STATE_CSI]['J'] = STATE_GROUND;
    actions[STATE_CSI]['K'] = ControlSequence.find("ESC[K");
    transitions[STATE_CSI]['K'] = STATE_GROUND;
    actions[STATE_CSI]['l'] = ControlSequence.find("ESC[?l|h");
    transitions[STATE_CSI]['l'] = STATE_GROUND;
    actions[STATE_CSI]['h'] = ControlSequence.find("ESC[?l|h");
    transitions[STATE_CSI]['h'] = STATE_GROUND;
    actions[STATE_CSI]['s'] = ControlSequence.find("ESC7|8|[s|u");
    transitions[STATE_CSI]['s'] = STATE_GROUND;
    actions[STATE_CSI]['u'] = ControlSequence.find("ESC7|8|[s|u");
    transitions[STATE_CSI]['u'] = STATE_GROUND;
    actions[STATE_CSI]['c'] = ControlSequence.find("ESCZ|[c|n");
    transitions[STATE_CSI]['c'] = STATE_GROUND;
    actions[STATE_CSI]['n'] = ControlSequence.find("ESCZ|[c|n");
    transitions[STATE_CSI]['n'] = STATE_GROUND;
    actions[STATE_CSI]['i'] = ControlSequence.find(null);
    transitions[STATE_CSI]['i'] = STATE_GROUND;
    actions[STATE_CSI]['I'] = ControlSequence.find(null);
    transitions[STATE_CSI]['I'] = STATE_GROUND;
    actions[STATE_CSI]['p'] = ControlSequence.find(null);
    transitions[STATE_CSI]['p'] = STATE_GROUND;
    actions[STATE_CSI]['y'] = ControlSequence.find("ESCc|[y");
    transitions[STATE_CSI]['y'] = STATE_GROUND;
    actions[STATE_CSI]['r'] = ControlSequence.find("ESC[r");
    transitions[STATE_CSI]['r'] = STATE_GROUND;
    actions[STATE_CSI]['g'] = ControlSequence.find("ESC[g");
    transitions[STATE_CSI]['g'] = STATE_GROUND;
    actions[STATE_CSI]['='] = ControlSequence.find(null);
    transitions[STATE_CSI]['='] = STATE_CSI;
    actions[STATE_CSI]['#'] = ControlSequence.find(null);
    transitions[STATE_CSI]['#'] = STATE_CSI;
    actions[STATE_CSI]['G'] = ControlSequence.find("ESC[#G|d");
    transitions[STATE_CSI]['G'] = STATE_GROUND;
    actions[STATE_CSI]['d'] = ControlSequence.find("ESC[#G|d");
    transitions[STATE_CSI]['d'] = STATE_GROUND;
    // '?' switches to the private-mode state, which binds only digits and a final l or h; any
    // other byte falls back to ground through the default transition.
    actions[STATE_CSI]['?'] = ControlSequence.find("SKIP");
    transitions[STATE_CSI]['?'] = STATE_CSI_NUMBER;
    // A double quote starts a string that runs until the next double quote, after which only 'p'
    // is bound.
    actions[STATE_CSI]['\"'] = ControlSequence.find("SKIP");
    transitions[STATE_CSI]['\"'] = STATE_STRING;
    actions[STATE_CSI]['L'] = ControlSequence.find(null);
    transitions[STATE_CSI]['L'] = STATE_GROUND;
    actions[STATE_CSI]['M'] = ControlSequence.find(null);
    transitions[STATE_CSI]['M'] = STATE_GROUND;
    actions[STATE_CSI]['P'] = ControlSequence.find(null);
    transitions[STATE_CSI]['P'] = STATE_GROUND;
    actions[STATE_CSI]['@'] = ControlSequence.find(null);
    transitions[STATE_CSI]['@'] = STATE_GROUND;
    for (int i = '0'; i <= '9'; ++i) {
      actions[STATE_CSI_NUMBER][i] = ControlSequence.find("NUMBER");
      transitions[STATE_CSI_NUMBER][i] = STATE_CSI_NUMBER;
    }
    actions[STATE_CSI_NUMBER]['l'] = ControlSequence.find("ESC[?l|h");
    transitions[STATE_CSI_NUMBER]['l'] = STATE_GROUND;
    actions[STATE_CSI_NUMBER]['h'] = ControlSequence.find("ESC[?l|h");
    transitions[STATE_CSI_NUMBER]['h'] = STATE_GROUND;
    // ESC ( and ESC ) each take one designator, A, B or 0, for G0 and G1 respectively.
    actions[STATE_CHARSET_G0]['A'] = ControlSequence.find("ESC(A|B|0");
    transitions[STATE_CHARSET_G0]['A'] = STATE_GROUND;
    actions[STATE_CHARSET_G0]['B'] = ControlSequence.find("ESC(A|B|0");
    transitions[STATE_CHARSET_G0]['B'] = STATE_GROUND;
    actions[STATE_CHARSET_G0]['0'] = ControlSequence.find("ESC(A|B|0");
    transitions[STATE_CHARSET_G0]['0'] = STATE_GROUND;
    actions[STATE_CHARSET_G1]['A'] = ControlSequence.find("ESC)A|B|0");
    transitions[STATE_CHARSET_G1]['A'] = STATE_GROUND;
    actions[STATE_CHARSET_G1]['B'] = ControlSequence.find("ESC)A|B|0");
    transitions[STATE_CHARSET_G1]['B'] = STATE_GROUND;
    actions[STATE_CHARSET_G1]['0'] = ControlSequence.find("ESC)A|B|0");
    transitions[STATE_CHARSET_G1]['0'] = STATE_GROUND;
    for (int i = ' '; i <= '~'; ++i) {
      actions[STATE_STRING][i] = ControlSequence.find(null);
      transitions[STATE_STRING][i] = STATE_STRING;
    }
    actions[STATE_STRING]['"'] = ControlSequence.find("SKIP");
    transitions[STATE_STRING]['"'] = STATE_STRING_ESC;
    actions[STATE_STRING_ESC]['p'] = ControlSequence.find(null);
    transitions[STATE_STRING_ESC]['p'] = STATE_GROUND;
    // ESC # takes one digit and returns to ground.
    for (int i = '0'; i <= '9'; ++i) {
      actions[STATE_HASH][i] = ControlSequence.find(null);
      transitions[STATE_HASH][i] = STATE_GROUND;
    }

    // The talrorel.modelState and talrorel.modelChar settings can bind the HERE action to one
    // state and char. The default state equals the table length, which leaves it unbound. Since
    // the tables are static, the settings of whichever instance builds them apply to all
    // instances.
    int modelState = settings.getInt("talrorel.modelState", transitions.length);
    char modelChar = settings.get("talrorel.modelChar", " ").charAt(0);
    if (modelState < transitions.length) {
      actions[modelState][modelChar] = ControlSequence.find("HERE");
    }

    // Checks that every state and byte has an action; a null entry fails with MODEL_ERROR and
    // leaves tablesReady unset.
    for (int i = 0; i < actions.length; ++i) {
      for (int j = 0; j < actions[0].length; ++j) {
        if (actions[i][j] == null) {
          throw new TalrorelException(TalrorelException.MODEL_ERROR, "Init error");
        }
      }
    }
    tablesReady = true;
  }
}
