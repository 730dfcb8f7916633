/*
 * Timer action that blinks the cursor and flagged cells: each tick, under the terminal's screen
 * lock, it draws them into the offscreen image, shown or erased depending on cursorOn, then flips
 * cursorOn and repaints so the image reaches the screen.
 */
package com.talrorel.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A class to handle cursor and text blinking.
 * 
 */
final class CursorBlinkAction extends AbstractAction
{
  /**
   * The terminal.
   */
  final TerminalPanel terminal;
  
  CursorBlinkAction(TerminalPanel terminal)
  {
    this.terminal = terminal;
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    // No cursor exists before updates start or after a reset, so nothing is drawn then.
    if (!terminal.swing.isConnected() || terminal.cursor == null) return;
    Graphics g = terminal.offscreenGraphics;
    synchronized (terminal.screenLock)
    {
      int row = terminal.cursor.getRow();
      int column = terminal.cursor.getColumn();
      // Cells are stored row by row; with 80 columns, row 2 column 5 gives offset 165.
      int offset = row * terminal.columns + column;
      g.setColor
      (
        terminal.cursorOn
      ? Color.white 
      : terminal.backgroundColor(terminal.attributes[offset])
      );
      // The x position is shifted one cell right to match the panel's left margin.
      g.drawString
      (
        "_", 
        (column + 1) * terminal.charWidth,
        (row + 1) * terminal.lineHeight 
      );
    // The blink loop draws under the same lock, so it cannot overlap a redraw.
    for (int i = 0; i < terminal.blinkFlags.length; i++)
    {
      if (terminal.blinkFlags[i])
      {
        g.setColor
        (
          terminal.cursorOn
        ? TerminalPanel.access$11(terminal, terminal.attributes[i]) 
        : terminal.backgroundColor(terminal.attributes[i])
        );
        g.drawString
        (
          String.valueOf(terminal.chars[i]), 
          ((i % terminal.columns) + 1) * terminal.charWidth,
          ((i / terminal.columns) + 1) * terminal.lineHeight 
        );
      }
    }
    }
    // Flipping after drawing makes the next tick draw the opposite phase.
    terminal.cursorOn = !terminal.cursorOn;
    terminal.repaint();
  }

}
