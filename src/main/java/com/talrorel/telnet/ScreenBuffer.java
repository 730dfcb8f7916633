package com.talrorel.telnet;

import java.util.Arrays;

/**
 * The per-cell attributes of a VtTerminal screen and the graphic rendition (SGR) modes in force.
 * Cells are linear indices, row * columns + column; range and region ends are exclusive.
 * <p>
 * An attribute uses the int layout of framework.CellGrid: 0x02 protected (written by the host,
 * not echoed while typing), 0x04 hidden, 0x10 intensified (bold), 0x20 underline, 0x40 blink,
 * 0x80 reverse, the background colour in bits 16-23 and the foreground colour in bits 24-31. A
 * colour byte is 0 for the default colour, otherwise 1 + the ANSI colour number (1 black … 8
 * white).
 */
class ScreenBuffer {

  static final int PROTECTED = 0x02;

  static final int HIDDEN = 0x04;

  static final int BOLD = 0x10;

  static final int UNDERLINE = 0x20;

  static final int BLINK = 0x40;

  static final int REVERSE = 0x80;

  static final int BACKGROUND_SHIFT = 16;

  static final int FOREGROUND_SHIFT = 24;

  private int[] attributes;

  private int columns;

  // The modes stamped onto each cell written from now on
  private int modes;

  private int savedModes;

  private boolean typing;

  ScreenBuffer(VtTerminal terminal) {
    columns = terminal.getColumns();
    attributes = new int[terminal.getRows() * columns];
  }

  boolean isHidden(int cell) {
    return (attributes[cell] & HIDDEN) != 0;
  }

  boolean isProtected(int cell) {
    return (attributes[cell] & PROTECTED) != 0;
  }

  int getAttribute(int cell) {
    return attributes[cell];
  }

  /**
   * While typing is on, the cells written are the echo of typed text and are not protected.
   */
  void setTyping(boolean typing) {
    this.typing = typing;
  }

  void applyAttributes(int cell) {
    attributes[cell] = typing ? modes : modes | PROTECTED;
  }

  /**
   * Applies one SGR parameter: 0 resets, 1/4/5/7/8 set bold, underline, blink, reverse and hidden,
   * 22/24/25/27/28 clear them, 30-37 and 40-47 pick the foreground and background colour, 39 and
   * 49 restore the default colour. Other values are ignored.
   */
  void setMode(int mode) {
    switch (mode) {
    case 0:
      modes = 0;
      break;
    case 1:
      modes |= BOLD;
      break;
    case 4:
      modes |= UNDERLINE;
      break;
    case 5:
      modes |= BLINK;
      break;
    case 7:
      modes |= REVERSE;
      break;
    case 8:
      modes |= HIDDEN;
      break;
    case 22:
      modes &= ~BOLD;
      break;
    case 24:
      modes &= ~UNDERLINE;
      break;
    case 25:
      modes &= ~BLINK;
      break;
    case 27:
      modes &= ~REVERSE;
      break;
    case 28:
      modes &= ~HIDDEN;
      break;
    case 39:
      modes &= ~(0xFF << FOREGROUND_SHIFT);
      break;
    case 49:
      modes &= ~(0xFF << BACKGROUND_SHIFT);
      break;
    default:
      if (mode >= 30 && mode <= 37) {
        modes = (modes & ~(0xFF << FOREGROUND_SHIFT)) | ((mode - 30 + 1) << FOREGROUND_SHIFT);
      } else if (mode >= 40 && mode <= 47) {
        modes = (modes & ~(0xFF << BACKGROUND_SHIFT)) | ((mode - 40 + 1) << BACKGROUND_SHIFT);
      }
    }
  }

  void resetModes() {
    modes = 0;
  }

  /**
   * Moves the attributes of the region up one row, as VtTerminal does with the cells; the freed
   * bottom row is cleared.
   */
  void scrollUp(int regionTop, int regionBottom) {
    System.arraycopy(attributes, regionTop + columns, attributes, regionTop, regionBottom - regionTop - columns);
    Arrays.fill(attributes, regionBottom - columns, regionBottom, 0);
  }

  void scrollDown(int regionTop, int regionBottom) {
    System.arraycopy(attributes, regionTop, attributes, regionTop + columns, regionBottom - regionTop - columns);
    Arrays.fill(attributes, regionTop, regionTop + columns, 0);
  }

  void clearRange(int start, int end) {
    Arrays.fill(attributes, start, end, 0);
  }

  void saveState() {
    savedModes = modes;
  }

  void restoreState() {
    modes = savedModes;
  }
}
